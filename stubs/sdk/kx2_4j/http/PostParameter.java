// Stand-in for the outside Kaixin SDK (kx2_4j): one name/value parameter of a request.
package kx2_4j.http;

public class PostParameter {

	final String name;
	final String value;

	public PostParameter(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
