/*
 * Votes on assets (w.videoportal.example/user): action=vote counts a like (type 1) or a dislike
 * (type 2) once per device and answers the asset's rating (type 0 only asks); action=historyvote
 * keeps the old app's votes (assetids) and answers "ok". The counts start from data/asset-votes.json.
 */
package stubserver;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetVotes implements StubServer.Handler {

	/** asset id -> {good, bad} */
	private static Map<String, int[]> counts;
	private static final Set<String> voted = new HashSet<String>();
	public static final List<String> historyVotes = new ArrayList<String>();

	/** The asset's votes: {good, bad}. */
	public static synchronized int[] counts(String assetId) throws Exception {
		if (counts == null) {
			counts = new HashMap<String, int[]>();
			JSONObject seed = new JSONObject(Files.readString(StubServer.DATA.toPath().resolve("asset-votes.json")));
			for (String id : seed.keySet()) {
				JSONArray pair = seed.getJSONArray(id);
				counts.put(id, new int[] { pair.getInt(0), pair.getInt(1) });
			}
		}
		return counts.computeIfAbsent(assetId, k -> new int[2]);
	}

	/** goodrate (a fraction), goodvoter and badvoter of the asset. */
	public static synchronized JSONObject rating(String assetId, JSONObject into) throws Exception {
		int[] c = counts(assetId);
		return into.put("goodrate", c[0] + c[1] == 0 ? 0 : (double) c[0] / (c[0] + c[1]))
				.put("goodvoter", c[0]).put("badvoter", c[1]);
	}

	public void handle(Request request) throws Exception {
		String assetId = request.param("assetid");
		if ("historyvote".equals(request.param("action"))) {
			synchronized (AssetVotes.class) {
				for (String id : request.param("assetids").split(",")) {
					historyVotes.add(id + "," + request.param("deviceid") + "," + request.param("usercode"));
				}
			}
			request.text("ok");
		} else if ("vote".equals(request.param("action")) && assetId != null) {
			String type = request.param("type");
			synchronized (AssetVotes.class) {
				if (("1".equals(type) || "2".equals(type)) && voted.add(assetId + "/" + request.param("deviceid"))) {
					counts(assetId)["1".equals(type) ? 0 : 1]++;
				}
				request.json(rating(assetId, new JSONObject()));
			}
		} else {
			request.reply(400, "text/plain", "unknown action");
		}
	}
}
