/*
 * Personal recommendations (per.jsp): the assets other users recommended, newest first, without
 * those the user recommended or has opened; notice.jsp records an opened one.
 */
package stubserver;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecommendPersonal implements StubServer.Handler {

	private final boolean notice;

	public RecommendPersonal(boolean notice) {
		this.notice = notice;
	}

	public void handle(Request request) throws Exception {
		String user = request.param("username", "GBK");
		if (user == null || user.trim().isEmpty()) {
			request.json(new JSONObject().put("ret", 1).put("msg", RecommendPosts.gbk("请先登录")));
			return;
		}
		Set<Long> seen = RecommendPosts.noticed(user);
		if (notice) {
			synchronized (RecommendPosts.NOTICED) {
				seen.add(Long.parseLong(request.param("assetid")));
			}
			request.text("ok");
			return;
		}
		Set<Long> skip = new HashSet<Long>(seen);
		Set<String> keys = new HashSet<String>();
		JSONArray info = new JSONArray();
		synchronized (RecommendPosts.POSTS) {
			for (JSONObject post : RecommendPosts.POSTS) {
				if (post.getString("user").equals(user)) {
					skip.add(post.getLong("assetId"));
				}
			}
			for (int i = RecommendPosts.POSTS.size() - 1; i >= 0; i--) {
				JSONObject post = RecommendPosts.POSTS.get(i);
				if (!skip.contains(post.getLong("assetId")) && keys.add(post.getString("assetKey"))) {
					info.put(post);
				}
			}
		}
		request.json(new JSONObject().put("ret", 0).put("msg", "").put("data", new JSONObject().put("info", info)));
	}
}
