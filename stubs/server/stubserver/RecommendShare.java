/*
 * What users share to their bound social accounts (share.jsp: vote and favourite texts; the
 * recommendations come through RecommendPosts), kept in memory, one entry per account type.
 */
package stubserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RecommendShare implements StubServer.Handler {

	static final List<JSONObject> SHARES = new ArrayList<JSONObject>();

	static void share(String user, String types, String text, String imageUrl, int kind) throws Exception {
		for (String type : types == null ? new String[0] : types.split(",")) {
			if (!type.trim().isEmpty()) {
				synchronized (SHARES) {
					SHARES.add(new JSONObject().put("user", user).put("sharetype", Integer.parseInt(type.trim()))
							.put("kind", kind).put("text", text).put("imageurl", imageUrl == null ? "" : imageUrl));
				}
			}
		}
	}

	public void handle(Request request) throws Exception {
		share(request.param("username"), request.param("sharetypes"), request.param("text"), request.param("imageurl"),
				Integer.parseInt(request.param("kind")));
		request.text("ok");
	}
}
