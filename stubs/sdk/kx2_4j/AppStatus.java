// Stand-in for the outside Kaixin SDK (kx2_4j): whether a user has granted the app access (1) or not (0).
package kx2_4j;

import org.json.JSONObject;

public class AppStatus {

	private final String uid;
	private final int status;

	AppStatus(JSONObject o) {
		uid = o.optString("uid");
		status = o.optInt("status");
	}

	public String getUid() {
		return uid;
	}

	public int getStatus() {
		return status;
	}
}
