/*
 * Wraps the type number of one bound social account; it cannot be changed after construction.
 */
package com.allavel.user;

/** One social account bound to the user: 1 Sina, 2 QQ, 3 Kaixin. */
public class ShareObject {
	private int sharetype;

	public ShareObject(int sharetype) {
		this.sharetype = sharetype;
	}

	public int getSharetype() {
		return sharetype;
	}
}
