// Stand-in for the outside Kaixin SDK (kx2_4j): the OAuth2 access token of a signed-in user.
package kx2_4j.http;

import java.io.Serializable;

public class AccessToken implements Serializable {

	private final String token;
	private String scope;

	public AccessToken(String token, String scope) {
		this.token = token;
		this.scope = scope;
	}

	public String getToken() {
		return token;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}
}
