/*
 * Check-ins (w.videoportal.example/checkin/...): search.jsp pages an asset's check-ins newest first,
 * add.jsp stores one (answers 0 stored, 1 failed, 2 this user already checked in here, 3 unknown user),
 * comment.jsp rates one useful/useless once per user (ok, repeat or fail), hint.jsp serves the preset
 * texts. Starts from stubs/data/checkin-list.json; what the app posts is kept in memory.
 */
package stubserver;

import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckInServer implements StubServer.Handler {

	/** check-ins by asset ("assettype_assetid_itemid"), newest first */
	private final Map<String, List<JSONObject>> byAsset = new HashMap<String, List<JSONObject>>();
	private final List<JSONObject> all = new ArrayList<JSONObject>();
	private final Map<Long, Set<String>> raters = new HashMap<Long, Set<String>>();

	public CheckInServer() {
		try {
			JSONArray seed = new JSONArray(Files.readString(StubServer.DATA.toPath().resolve("checkin-list.json")));
			for (int i = 0; i < seed.length(); i++) {
				store(seed.getJSONObject(i));
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String key(Request r) {
		return r.param("assettype") + "_" + r.param("assetid") + "_" + r.param("itemid");
	}

	private static String key(JSONObject o) {
		return o.optString("assettype") + "_" + o.optString("assetid") + "_" + o.optString("itemid");
	}

	private void store(JSONObject o) throws Exception {
		o.put("id", all.size() + 1);
		all.add(o);
		byAsset.computeIfAbsent(key(o), k -> new ArrayList<JSONObject>()).add(0, o);
	}

	/** A value the app URL-encoded itself before the form encoding. */
	private static String twice(Request r, String name) {
		String v = r.param(name);
		return v == null ? "" : Request.decode(v, "UTF-8").trim();
	}

	public synchronized void handle(Request r) throws Exception {
		String page = r.path.substring(r.path.lastIndexOf('/') + 1);
		if (page.equals("search.jsp")) {
			List<JSONObject> list = byAsset.getOrDefault(key(r), new ArrayList<JSONObject>());
			int start = Math.max(0, Integer.parseInt(r.param("start")));
			int end = Math.min(list.size(), start + Integer.parseInt(r.param("rows")));
			r.json(new JSONArray(start < end ? list.subList(start, end) : new ArrayList<JSONObject>()));
		} else if (page.equals("hint.jsp")) {
			r.text(Files.readString(StubServer.DATA.toPath().resolve("checkin-hints.txt")).trim());
		} else if (page.equals("add.jsp")) {
			r.text(String.valueOf(add(r)));
		} else if (page.equals("comment.jsp")) {
			r.text(rate(r));
		} else {
			r.reply(404, "text/plain", "no such service");
		}
	}

	private int add(Request r) throws Exception {
		String user = twice(r, "username");
		if (r.param("assetid") == null || r.param("assettype") == null || user.isEmpty()) {
			return 1;
		}
		if (!UserAccounts.USERS.containsKey(user)) {
			return 3;
		}
		for (JSONObject o : byAsset.getOrDefault(key(r), new ArrayList<JSONObject>())) {
			if (o.getString("username").equals(user)) {
				return 2;
			}
		}
		JSONObject o = new JSONObject();
		for (String name : new String[] { "assetid", "itemid", "assettype", "assetcode" }) {
			o.put(name, r.param(name) == null ? "" : r.param(name));
		}
		o.put("username", user);
		o.put("assetname", twice(r, "assetname"));
		o.put("text_comments", twice(r, "text_comments"));
		o.put("createtime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		o.put("useful", 0);
		o.put("useless", 0);
		store(o);
		return 0;
	}

	private String rate(Request r) throws Exception {
		String type = r.param("type");
		String user = r.param("username");
		long id = Long.parseLong(r.param("id"));
		if (id < 1 || id > all.size() || user == null || user.isEmpty()
				|| !("useful".equals(type) || "useless".equals(type))) {
			return "fail";
		}
		if (!raters.computeIfAbsent(id, k -> new HashSet<String>()).add(user)) {
			return "repeat";
		}
		JSONObject o = all.get((int) id - 1);
		o.put(type, o.getLong(type) + 1);
		return "ok";
	}
}
