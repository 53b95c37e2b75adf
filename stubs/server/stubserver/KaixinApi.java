/*
 * The Kaixin open API (api.kaixin001.com), the part the app calls: oauth2/access_token gives a token for
 * a right password of stubs/data/kaixin-users.json (password grant), users/me answers the token's user,
 * users/show the users of the ids asked for that exist, app/status whether each has granted a token
 * (1) or not (0); records/add, diary/create and album/create store the user's posts, fans/add and
 * friends/add the user followed, in memory. A call with an OAuth 1.0 oauth_timestamp is refused unless
 * it is in seconds and within five minutes of the server's clock. Other calls are not served.
 */
package stubserver;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class KaixinApi implements StubServer.Handler {

	private final JSONArray users;
	private final Map<String, JSONObject> tokens = new HashMap<String, JSONObject>();
	/** what the users posted: records, diaries, albums, fans and friends added, in order */
	public static final List<JSONObject> POSTS = new ArrayList<JSONObject>();

	public KaixinApi() {
		try {
			users = new JSONArray(Files.readString(StubServer.DATA.toPath().resolve("kaixin-users.json")));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private JSONObject user(String uid) throws Exception {
		for (int i = 0; i < users.length(); i++) {
			if (users.getJSONObject(i).getString("uid").equals(uid)) {
				return users.getJSONObject(i);
			}
		}
		return null;
	}

	public synchronized void handle(Request r) throws Exception {
		String path = r.path.replaceFirst("\\.(json|xml)$", "");
		if (path.equals("/oauth2/access_token")) {
			for (int i = 0; i < users.length(); i++) {
				JSONObject u = users.getJSONObject(i);
				// The password grant is answered without looking at grant_type, client_id or
				// client_secret, while an OAuth 2.0 token endpoint requires grant_type and
				// authenticates confidential clients.
				if (u.getString("username").equals(r.param("username")) && u.getString("password").equals(r.param("password"))) {
					String token = UUID.randomUUID().toString().replace("-", "");
					tokens.put(token, u);
					// A token handed out here never expires, whatever expires_in says, and the
					// refresh_token is neither stored nor accepted later, unlike a real OAuth 2.0
					// server.
					r.json(new JSONObject().put("access_token", token).put("expires_in", 2592000)
							.put("refresh_token", UUID.randomUUID().toString().replace("-", "")).put("scope", r.param("scope")));
					return;
				}
			}
			r.reply(400, "application/json", new JSONObject().put("error", "invalid_grant").toString());
			return;
		}
		// Only the OAuth 1.0 timestamp is checked: oauth_signature and oauth_nonce are ignored,
		// while OAuth 1.0 requires the server to verify the signature.
		String stamp = r.param("oauth_timestamp");
		if (stamp != null && Math.abs(Long.parseLong(stamp) - System.currentTimeMillis() / 1000) > 300) {
			r.reply(401, "application/json", new JSONObject().put("error", "timestamp_refused").toString());
			return;
		}
		String token = r.param("access_token");
		JSONObject user = tokens.get(token == null || token.isEmpty() ? r.param("oauth_token") : token);
		if (user == null) {
			r.reply(401, "application/json", new JSONObject().put("error", "invalid_token").toString());
		} else if (path.equals("/users/me")) {
			r.json(new JSONObject().put("uid", user.getString("uid")).put("name", user.getString("name")));
		} else if (path.equals("/users/show") || path.equals("/app/status")) {
			JSONArray found = new JSONArray();
			for (String uid : r.param("uids").split(",")) {
				JSONObject u = user(uid);
				if (u != null) {
					found.put(path.equals("/users/show") ? new JSONObject().put("uid", uid).put("name", u.getString("name"))
							: new JSONObject().put("uid", uid).put("status", tokens.containsValue(u) ? 1 : 0));
				}
			}
			r.json(new JSONObject().put(path.equals("/users/show") ? "users" : "statuses", found));
		} else if (path.equals("/fans/add") || path.equals("/friends/add")) {
			String to = r.param(path.equals("/fans/add") ? "uid" : "fuid");
			if (user(to) == null) {
				r.reply(400, "application/json", new JSONObject().put("error", "no such user").toString());
			} else {
				POSTS.add(new JSONObject().put("uid", user.getString("uid")).put("path", path).put("to", to));
				r.json(new JSONObject().put("result", 1));
			}
		} else if (path.equals("/records/add") || path.equals("/diary/create") || path.equals("/album/create")) {
			JSONObject post = new JSONObject().put("uid", user.getString("uid")).put("path", path);
			for (String name : new String[] { "title", "content", "picurl" }) {
				post.put(name, r.param(name) == null ? "" : r.param(name));
			}
			POSTS.add(post);
			r.json(new JSONObject().put(path.equals("/records/add") ? "rid" : path.equals("/diary/create") ? "did" : "aid",
					POSTS.size()));
		} else {
			r.reply(404, "application/json", new JSONObject().put("error", "not served: " + path).toString());
		}
	}
}
