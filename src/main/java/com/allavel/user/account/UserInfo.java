/*
 * A plain holder for the account read back by UserAccountImpl.
 */
package com.allavel.user.account;

/** A kept account: user name, password and share type. */
public class UserInfo {
	private String username;
	private String password;
	/**
	 * Kept as text, "0" when no share type was saved.
	 */
	private String shareType;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setShareType(String shareType) {
		this.shareType = shareType;
	}
}
