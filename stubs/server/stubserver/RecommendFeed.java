/*
 * The feed of users' recommendations (wy.jsp), newest first, ten a page: start rows skipped among
 * those with an id up to lastid (0: all), optionally only one user's of one action type (-1: all).
 */
package stubserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecommendFeed implements StubServer.Handler {

	static final int PAGE = 10;

	public void handle(Request request) throws Exception {
		int start = Integer.parseInt(request.param("start"));
		long lastId = Long.parseLong(request.param("lastid"));
		String user = request.param("username", "GBK");
		String action = request.param("actiontype");
		int actionType = action == null ? -1 : Integer.parseInt(action);
		List<JSONObject> rows = new ArrayList<JSONObject>();
		synchronized (RecommendPosts.POSTS) {
			for (int i = RecommendPosts.POSTS.size() - 1; i >= 0; i--) {
				JSONObject post = RecommendPosts.POSTS.get(i);
				if ((lastId <= 0 || post.getLong("id") <= lastId) && (user == null || user.equals(post.getString("user")))
						&& (actionType < 0 || actionType == post.getInt("actionType"))) {
					rows.add(post);
				}
			}
		}
		JSONArray info = new JSONArray();
		for (int i = start; i < Math.min(rows.size(), start + PAGE); i++) {
			info.put(rows.get(i));
		}
		request.json(new JSONObject().put("ret", 0).put("msg", "")
				.put("data", new JSONObject().put("totalcount", rows.size()).put("info", info)));
	}
}
