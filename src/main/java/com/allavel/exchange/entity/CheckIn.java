/*
 * A plain holder for one check-in as the server sends it. username, createtime and text_comments
 * turn null into "", while the other setters store whatever they are given.
 */
package com.allavel.exchange.entity;

/**
 * One check-in of a user on a video asset: who, when, the comment and how many found it useful
 * or useless. Text fields are never null.
 */
public class CheckIn {

	private long id;
	private String username = "";
	private String createtime = "";
	private String text_comments = "";
	/**
	 * Counts of users who marked the comment useful or useless; plain longs that start at 0.
	 */
	private long useful;
	private long useless;
	private long assetid;
	private long itemid;
	/**
	 * These asset fields start out as "", but their setters keep a null if one is passed in.
	 */
	private String assettype = "";
	private String assetcode = "";
	private String assetKey = "";

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		// Null becomes "", so text views and string comparisons need no null check.
		this.username = username == null ? "" : username;
	}

	public String getCreatetime() {
		return createtime;
	}

	public void setCreatetime(String createtime) {
		this.createtime = createtime == null ? "" : createtime;
	}

	public String getText_comments() {
		return text_comments;
	}

	public void setText_comments(String text_comments) {
		this.text_comments = text_comments == null ? "" : text_comments;
	}

	public long getUseful() {
		return useful;
	}

	public void setUseful(long useful) {
		this.useful = useful;
	}

	public long getUseless() {
		return useless;
	}

	public void setUseless(long useless) {
		this.useless = useless;
	}

	public void setAssetid(long assetid) {
		this.assetid = assetid;
	}

	public void setItemid(long itemid) {
		this.itemid = itemid;
	}

	public void setAssettype(String assettype) {
		this.assettype = assettype;
	}

	public void setAssetcode(String assetcode) {
		this.assetcode = assetcode;
	}

	public String getAssetKey() {
		return assetKey;
	}

	public void setAssetKey(String assetKey) {
		this.assetKey = assetKey;
	}
}
