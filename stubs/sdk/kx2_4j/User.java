// Stand-in for the outside Kaixin SDK (kx2_4j): a user of the network, with what callers read.
package kx2_4j;

import org.json.JSONObject;

public class User {

	private final String uid;
	private final String name;

	User(JSONObject o) {
		uid = o.optString("uid");
		name = o.optString("name");
	}

	public String getUid() {
		return uid;
	}

	public String getName() {
		return name;
	}
}
