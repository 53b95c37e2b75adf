/*
 * Messages and friends (w.videoportal.example/message/...): receive.jsp sums up a user's received
 * conversations per sender and type, message.jsp gets a conversation (marking it read), sends and
 * deletes, friend.jsp selects, adds and deletes friends. Bodies as in UserAccounts. Starts with the
 * broadcasts of stubs/data/users.json as one system message (type 1) to each user.
 */
package stubserver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserMessages implements StubServer.Handler {

	private static class Msg {
		long id;
		int type;
		String from, to, content, date;
		boolean read;
		/** users who deleted it */
		Set<String> deleted = new HashSet<String>();

		boolean seenBy(String user) {
			return (from.equals(user) || to.equals(user)) && !deleted.contains(user);
		}
	}

	private final List<Msg> messages = new ArrayList<Msg>();
	/** owner -> friend -> createtime */
	private final Map<String, Map<String, String>> friends = new LinkedHashMap<String, Map<String, String>>();

	public UserMessages() {
		try {
			JSONArray broadcasts = UserAccounts.DATA.getJSONArray("broadcasts");
			for (int i = 0; i < broadcasts.length(); i++) {
				JSONObject b = broadcasts.getJSONObject(i);
				for (String user : UserAccounts.USERS.keySet()) {
					add(1, b.getString("from"), user, b.getString("content"), b.getString("date"));
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private void add(int type, String from, String to, String content, String date) {
		Msg m = new Msg();
		m.id = messages.size() + 1;
		m.type = type;
		m.from = from;
		m.to = to;
		m.content = content;
		m.date = date;
		messages.add(m);
	}

	public synchronized void handle(Request r) throws Exception {
		JSONObject q = UserAccounts.decrypt(r);
		UserAccounts.encrypted(r, r.path.endsWith("friend.jsp") ? friend(q) : message(q));
	}

	private String friend(JSONObject q) throws Exception {
		String owner = UserAccounts.dec(q.getString("owner"));
		Map<String, String> mine = friends.computeIfAbsent(owner, k -> new LinkedHashMap<String, String>());
		String action = q.getString("action");
		if ("select".equals(action)) {
			JSONArray out = new JSONArray();
			for (Map.Entry<String, String> f : mine.entrySet()) {
				out.put(new JSONObject().put("friend", UserAccounts.enc(f.getKey())).put("createtime", f.getValue()));
			}
			return out.toString();
		}
		String friend = UserAccounts.dec(q.getString("friend"));
		if ("add".equals(action) && UserAccounts.USERS.containsKey(friend) && !friend.equals(owner)) {
			mine.putIfAbsent(friend, UserAccounts.now());
			return "ok";
		}
		return "delete".equals(action) && mine.remove(friend) != null ? "ok" : "failed";
	}

	private String message(JSONObject q) throws Exception {
		String action = q.getString("action");
		if ("send".equals(action)) {
			String from = UserAccounts.dec(q.getString("fromuser"));
			String to = UserAccounts.dec(q.getString("touser"));
			if (!UserAccounts.USERS.containsKey(from) || !UserAccounts.USERS.containsKey(to)) {
				return "用户不存在";
			}
			if (q.getString("content").trim().length() == 0) {
				return "消息内容不能为空";
			}
			add(q.getInt("type"), from, to, q.getString("content"), UserAccounts.now());
			return "ok";
		}
		if ("receive".equals(action)) {
			// one row per sender and type; system messages up to sysmessageid count as read
			String user = UserAccounts.dec(q.getString("fromuser"));
			long sys = q.optLong("sysmessageid");
			Map<String, JSONObject> rows = new LinkedHashMap<String, JSONObject>();
			for (Msg m : messages) {
				if (m.seenBy(user) && m.to.equals(user)) {
					m.read |= m.type == 1 && m.id <= sys;
					JSONObject row = rows.computeIfAbsent(m.type + " " + m.from, k -> new JSONObject());
					row.put("fromUser", UserAccounts.enc(m.from)).put("type", m.type)
							.put("messageCount", row.optInt("messageCount") + 1)
							.put("unreadMessageCount", row.optInt("unreadMessageCount") + (m.read ? 0 : 1));
				}
			}
			return new JSONArray(rows.values()).toString();
		}
		String user = UserAccounts.dec(q.getString("username"));
		JSONArray out = new JSONArray();
		if ("get".equals(action)) {
			String other = UserAccounts.dec(q.getString("fromuser"));
			int type = q.getInt("type");
			for (Msg m : messages) {
				if (m.seenBy(user) && m.type == type && (m.from.equals(other) || m.to.equals(other))) {
					m.read |= m.to.equals(user);
					out.put(new JSONObject().put("id", m.id).put("type", m.type).put("fromuser", UserAccounts.enc(m.from))
							.put("touser", UserAccounts.enc(m.to)).put("content", m.content).put("date", m.date));
				}
			}
			return out.toString();
		}
		// delete: "id_type;id_type;..." -> the ids deleted for this user
		for (String idType : q.getString("ids").split(";")) {
			for (Msg m : messages) {
				if (idType.length() > 0 && m.id == Long.parseLong(idType.split("_")[0]) && m.seenBy(user)) {
					m.deleted.add(user);
					out.put(String.valueOf(m.id));
				}
			}
		}
		return out.toString();
	}
}
