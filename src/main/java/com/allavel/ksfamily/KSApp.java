/*
 * A serializable bean, so an app's details can be carried between screens in an Intent extra; it
 * has no logic beyond getters and setters.
 */
package com.allavel.ksfamily;

import java.io.Serializable;

/** What the help and about screens are handed about an app. */
public class KSApp implements Serializable {

	/**
	 * Fixed, so an instance written before a field change still reads back, instead of failing on
	 * a recomputed class ID.
	 */
	private static final long serialVersionUID = 1L;

	private String appname;
	private int appicon;
	private String partner;
	private String description;
	private String downloadurl;
	private String packagename;
	private String versionname;
	private int versioncode;

	public String getAppname() {
		return appname;
	}

	public void setAppname(String appname) {
		this.appname = appname;
	}

	public int getAppicon() {
		return appicon;
	}

	public void setAppicon(int appicon) {
		this.appicon = appicon;
	}

	public String getPartner() {
		return partner;
	}

	public void setPartner(String partner) {
		this.partner = partner;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDownloadurl() {
		return downloadurl;
	}

	public void setDownloadurl(String downloadurl) {
		this.downloadurl = downloadurl;
	}

	public String getPackagename() {
		return packagename;
	}

	public void setPackagename(String packagename) {
		this.packagename = packagename;
	}

	public String getVersionname() {
		return versionname;
	}

	public void setVersionname(String versionname) {
		this.versionname = versionname;
	}

	public int getVersioncode() {
		return versioncode;
	}

	public void setVersioncode(int versioncode) {
		this.versioncode = versioncode;
	}
}
