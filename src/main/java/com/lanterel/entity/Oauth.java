/*
 * Immutable holder of four OAuth parameter values, set once by the constructor and read through
 * getters named after the wire parameter names.
 */
package com.lanterel.entity;

/**
 * The OAuth 1.0 values KaixinService sends with each call: the user's token, the protocol
 * version, the signature method and the application's consumer key.
 */
public class Oauth {

	private String oauth_token;
	private String oauth_version;
	private String oauth_signature_method;
	private String oauth_consumer_key;

	/**
	 * The values are not checked; nulls pass through. Since all four parameters are Strings, a
	 * swapped argument order still compiles, so keep the order token, version, signature method,
	 * consumer key.
	 */
	public Oauth(String oauth_token, String oauth_version, String oauth_signature_method, String oauth_consumer_key) {
		this.oauth_token = oauth_token;
		this.oauth_version = oauth_version;
		this.oauth_signature_method = oauth_signature_method;
		this.oauth_consumer_key = oauth_consumer_key;
	}

	public String getOauth_token() {
		return oauth_token;
	}

	public String getOauth_version() {
		return oauth_version;
	}

	public String getOauth_signature_method() {
		return oauth_signature_method;
	}

	public String getOauth_consumer_key() {
		return oauth_consumer_key;
	}
}
