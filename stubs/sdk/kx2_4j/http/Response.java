// Stand-in for the outside Kaixin SDK (kx2_4j): the body of an answer from the Kaixin API.
package kx2_4j.http;

public class Response {

	private final String body;

	Response(String body) {
		this.body = body;
	}

	public String asString() {
		return body;
	}
}
