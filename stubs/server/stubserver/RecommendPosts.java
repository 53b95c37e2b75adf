/*
 * The recommendations users post from the series and episode pages (add.jsp), kept in memory as the
 * records the app's feed parses, with what they were shared to; also what each user has opened of
 * their personal recommendations.
 */
package stubserver;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class RecommendPosts implements StubServer.Handler {

	/** newest last */
	static final List<JSONObject> POSTS = new ArrayList<JSONObject>();
	/** user -> asset ids opened from the personal recommendations */
	static final Map<String, Set<Long>> NOTICED = new HashMap<String, Set<Long>>();

	static String gbk(String s) throws Exception {
		return URLEncoder.encode(s == null ? "" : s, "GBK");
	}

	/** The index's record of the asset (the series for an episode), or an empty one. */
	static JSONObject asset(long assetId) throws Exception {
		for (JSONObject a : SolrSelect.assets()) {
			if (a.optString("assetKey").equals(assetId + "_0")) {
				return a;
			}
		}
		return new JSONObject();
	}

	public void handle(Request request) throws Exception {
		String user = request.param("username");
		if (user == null || user.trim().isEmpty()) {
			request.text("not logged in");
			return;
		}
		long assetId = Long.parseLong(request.param("assetId"));
		JSONObject asset = asset(assetId);
		JSONObject post = new JSONObject();
		post.put("assetId", assetId).put("idx", Integer.parseInt(request.param("idx")))
				.put("assetitemId", request.param("assetitemId")).put("assetKey", request.param("assetKey"))
				.put("assetName", gbk(request.param("assetName"))).put("assetType", request.param("assetType"))
				.put("bigImageUrl", request.param("bigImageUrl")).put("imageUrl", request.param("imageUrl"))
				.put("category", gbk(request.param("category"))).put("finished", Integer.parseInt(request.param("finished")))
				.put("showTime", request.param("showTime")).put("total", Integer.parseInt(request.param("total")))
				.put("recommendContent", gbk(request.param("recommendContent"))).put("ipad", 0)
				.put("userId", gbk(user)).put("userPhoto", "").put("actionType", 0).put("voteType", 0)
				.put("recommendTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
				.put("vote", asset.optDouble("vote", -1)).put("origin", gbk(asset.optString("origin")))
				.put("user", user);
		synchronized (POSTS) {
			post.put("id", POSTS.size() + 1);
			POSTS.add(post);
		}
		RecommendShare.share(user, request.param("sharetypes"), request.param("content"), request.param("imageurl"), 0);
		request.text("ok");
	}

	static Set<Long> noticed(String user) {
		synchronized (NOTICED) {
			return NOTICED.computeIfAbsent(user, k -> new HashSet<Long>());
		}
	}
}
