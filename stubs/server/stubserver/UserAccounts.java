/*
 * The user server: login against stubs/data/users.json (with each user's bound share types), and
 * the cloud favourite forms and their items, kept in memory. The login, message and friend bodies
 * are Base64 of UTF-8 text both ways (the app's UserInfoCrypto); user names come GBK-URL-encoded.
 */
package stubserver;

import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserAccounts implements StubServer.Handler {

	/** plain user name -> user record */
	static final Map<String, JSONObject> USERS = new LinkedHashMap<String, JSONObject>();
	static final JSONObject DATA = load();
	/** plain user name -> forms, each {id, directoryname (plain), createtime, items} */
	private static final Map<String, List<JSONObject>> FORMS = new HashMap<String, List<JSONObject>>();
	private static long nextFormId = 1;

	private static JSONObject load() {
		try {
			JSONObject data = new JSONObject(Files.readString(StubServer.DATA.toPath().resolve("users.json")));
			JSONArray users = data.getJSONArray("users");
			for (int i = 0; i < users.length(); i++) {
				USERS.put(users.getJSONObject(i).getString("username"), users.getJSONObject(i));
			}
			return data;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String dec(String gbk) {
		return Request.decode(gbk, "GBK");
	}

	static String enc(String name) {
		return URLEncoder.encode(name, Charset.forName("GBK"));
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static JSONObject decrypt(Request r) throws Exception {
		return new JSONObject(new String(Base64.getDecoder().decode(new String(r.body, StandardCharsets.US_ASCII).trim()),
				StandardCharsets.UTF_8));
	}

	static void encrypted(Request r, String text) throws Exception {
		r.text(Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)));
	}

	public synchronized void handle(Request r) throws Exception {
		if (r.path.endsWith("login.jsp")) {
			JSONObject q = decrypt(r);
			JSONObject user = USERS.get(dec(q.getString("username")));
			boolean ok = user != null && user.getString("password").equals(q.optString("password"));
			encrypted(r, new JSONObject().put("result", ok ? "ok" : "用户名或密码错误")
					.put("shares", ok ? user.getJSONArray("shares") : new JSONArray()).toString());
			return;
		}
		// the name is GBK-encoded before the form encodes it once more
		String user = dec(r.param("username"));
		List<JSONObject> forms = FORMS.computeIfAbsent(user, k -> new ArrayList<JSONObject>());
		String action = r.param("action");
		if (r.path.endsWith("forms.jsp")) {
			JSONArray out = new JSONArray();
			for (JSONObject f : forms) {
				out.put(new JSONObject().put("id", f.getLong("id")).put("directoryname", enc(f.getString("directoryname")))
						.put("usercode", enc(user)).put("createtime", f.getString("createtime")).put("sharetime", "")
						.put("hotcount", 0).put("isshare", 0).put("count", f.getJSONArray("items").length()));
			}
			r.json(out);
			return;
		}
		if (!USERS.containsKey(user)) {
			r.text("failed");
			return;
		}
		if ("add".equals(action)) {
			// into the user's first form, made on the first add
			if (forms.isEmpty()) {
				forms.add(new JSONObject().put("id", nextFormId++).put("directoryname", "我的收藏")
						.put("createtime", now()).put("items", new JSONArray()));
			}
			JSONArray items = forms.get(0).getJSONArray("items");
			long assetid = Long.parseLong(r.param("assetid"));
			int at = find(items, assetid);
			if (at >= 0) {
				items.remove(at);
			}
			long time = System.currentTimeMillis();
			items.put(new JSONObject().put("addtimestamp", time).put("topsort", 0).put("assetname", r.param("assetname"))
					.put("assettype", r.param("assettype")).put("acount", 0).put("createtime", now()).put("assetid", assetid)
					.put("idx", r.param("idx")).put("alanguage", 0).put("lastmodify", time).put("playurl", "")
					.put("reservedint1", 0).put("reservedstr1", "").put("singer", "").put("resourcescode", r.param("resourcescode")));
			r.text("ok");
			return;
		}
		JSONArray items = null;
		for (JSONObject f : forms) {
			if (String.valueOf(f.getLong("id")).equals(r.param("directoryid"))) {
				items = f.getJSONArray("items");
			}
		}
		if ("select".equals(action)) {
			r.json(items == null ? new JSONArray() : items);
			return;
		}
		// dosort: "top" moves the item first, "up" and "down" by one place
		int at = items == null ? -1 : find(items, Long.parseLong(r.param("assetid")));
		String type = r.param("actiontype");
		int to = "top".equals(type) ? 0 : "up".equals(type) ? at - 1 : "down".equals(type) ? at + 1 : -1;
		if (at < 0 || to < 0 || to >= items.length()) {
			r.text("failed");
			return;
		}
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < items.length(); i++) {
			list.add(items.getJSONObject(i));
		}
		list.add(to, list.remove(at));
		for (int i = 0; i < list.size(); i++) {
			items.put(i, list.get(i).put("topsort", i));
		}
		r.text("ok");
	}

	private static int find(JSONArray items, long assetid) throws Exception {
		for (int i = 0; i < items.length(); i++) {
			if (items.getJSONObject(i).getLong("assetid") == assetid) {
				return i;
			}
		}
		return -1;
	}
}
