/*
 * Builds JSON requests for the message server, sends them with UserInfoCrypto.post and turns the
 * replies into strings, id lists or UserMessage objects. Fetched conversations are written through
 * UserMessageSqlLiteHelper. The preferences file USER_MESSAGE_SHAREDPREFERENCES keeps the newest
 * system message id and the unread total between calls. getMessage records the latest system id,
 * and poll falls back on it when the local table holds no system message. User names pass through
 * enc on the way out and are decoded as GBK on the way back.
 */
package com.allavel.user.message;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.allavel.common.BaseInterfaceConstants;
import com.allavel.common.Log;
import com.allavel.user.UserInfoCrypto;
import com.allavel.user.UserService;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Messages and friends of the logged-in user on the message server. Requests and replies go
 * through UserInfoCrypto; user names travel GBK-URL-encoded. Network calls run off the UI thread.
 */
public class UserMessageService {
	private static final String TAG = "UserMessageService";
	/**
	 * Created when the class loads, so getInstance needs no locking.
	 */
	private static UserMessageService instance = new UserMessageService();

	public interface NavBCallback {
		void taskFinished(int count);
	}

	public static UserMessageService getInstance() {
		return instance;
	}

	/**
	 * Spaces become plus signs, and each non-ASCII character becomes its GBK bytes as %XX pairs.
	 */
	private static String enc(String name) throws Exception {
		return URLEncoder.encode(name, "GBK");
	}

	/**
	 * Throws when UserService has no user name, because URLEncoder.encode cannot take null.
	 * friendAction, deleteMessage and poll turn that into their failure result; getMessage passes
	 * it on.
	 */
	private static String me() throws Exception {
		return enc(UserService.getInstance().getUsername());
	}

	/** The plain reply of a friend request: "ok" or the reason, "failed" without an answer. */
	private String friendAction(String action, String friend) {
		try {
			JSONObject req = new JSONObject();
			req.put("action", action);
			req.put("owner", me());
			req.put("friend", enc(friend));
			String res = UserInfoCrypto.post(BaseInterfaceConstants.MYMESSAGE_FRIEND, req.toString());
			// A null reply counts as failure. Any other text, including an error reason, is
			// returned untrimmed, unlike doReplyMsg.
			return res == null ? "failed" : res;
		} catch (Exception e) {
			Log.e(TAG, action + " friend failed: " + e);
			return "failed";
		}
	}

	public String addFriends(String username, Context context) {
		return friendAction("add", username);
	}

	public String delFriends(String friend, Context context) {
		return friendAction("delete", friend);
	}

	/**
	 * Fetches the conversation with otherUser of this type (the server marks it read), keeps it in
	 * the local store and returns the local copy, newest first.
	 */
	public List<UserMessage> getMessage(String otherUser, int type, Context context) throws Exception {
		JSONObject req = new JSONObject();
		req.put("action", "get");
		req.put("username", me());
		req.put("fromuser", enc(otherUser));
		req.put("type", type);
		// A reply that is not a JSON array makes this throw. The exception reaches the caller
		// before anything is stored.
		JSONArray array = new JSONArray(UserInfoCrypto.post(BaseInterfaceConstants.MYMESSAGE_URL, req.toString()));
		UserMessageSqlLiteHelper db = new UserMessageSqlLiteHelper(context);
		// Highest id among the fetched messages. It stays 0 for an empty reply, which skips the
		// preference write below.
		long lastId = 0;
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			UserMessage m = new UserMessage();
			m.setId(o.getLong("id"));
			m.setType(o.getInt("type"));
			m.setFromusername(URLDecoder.decode(o.getString("fromuser"), "GBK"));
			m.setTousername(URLDecoder.decode(o.getString("touser"), "GBK"));
			m.setContent(o.getString("content"));
			m.setDate(o.getString("date"));
			// save replaces by id, so fetching the same conversation twice leaves one row per
			// message.
			db.save(m);
			lastId = Math.max(lastId, m.getId());
		}
		// Only system messages record their newest id. poll sends that id as sysmessageid when no
		// type-1 row is in the table.
		if (type == 1 && lastId > 0) {
			context.getSharedPreferences("USER_MESSAGE_SHAREDPREFERENCES", Context.MODE_PRIVATE).edit()
					.putString("LAST_BROADCAST_MESSAGE_ID", String.valueOf(lastId)).commit();
		}
		// The query uses the plain, not encoded, names and matches both directions of the
		// conversation, so it also returns messages stored earlier. For example, with otherUser B
		// and user A it finds rows from A to B and from B to A of this type.
		String u = UserService.getInstance().getUsername();
		List<UserMessage> list = db.query("select * from user_message where type=? and ((fromusername=? and tousername=?)"
				+ " or (fromusername=? and tousername=?)) order by id desc",
				new String[] { String.valueOf(type), otherUser, u, u, otherUser });
		db.close();
		return list;
	}

	/** Deletes "id_type" or "id_type;id_type;..." on the server; returns the ids it deleted. */
	public List<String> deleteMessage(Context context, String ids) {
		List<String> deleted = new ArrayList<String>();
		try {
			JSONObject req = new JSONObject();
			req.put("action", "delete");
			req.put("username", me());
			req.put("ids", ids);
			// The server answers with the deleted ids as strings. On any failure the list built so
			// far is returned, which is empty when the request itself failed.
			JSONArray array = new JSONArray(UserInfoCrypto.post(BaseInterfaceConstants.MYMESSAGE_URL, req.toString()));
			for (int i = 0; i < array.length(); i++) {
				deleted.add(array.getString(i));
			}
		} catch (Exception e) {
			Log.e(TAG, "delete failed: " + e);
		}
		return deleted;
	}

	/** Deletes the local copies of the comma-separated message ids. */
	public void deleteMessageSqlLite(Context context, String csvIds) {
		UserMessageSqlLiteHelper db = new UserMessageSqlLiteHelper(context);
		db.delete(csvIds);
		db.close();
	}

	/** Sends content to the user "to"; returns "ok", "failed" or the server's reason. */
	public String doReplyMsg(String from, String to, String mtype, String content, String broadcastid,
			Context context) throws Exception {
		JSONObject req = new JSONObject();
		req.put("action", "send");
		req.put("fromuser", enc(from));
		req.put("touser", enc(to));
		req.put("type", mtype);
		req.put("content", content);
		req.put("broadcastid", broadcastid);
		String res = UserInfoCrypto.post(BaseInterfaceConstants.MYMESSAGE_URL, req.toString());
		// Trimmed, so a reply of "ok" with surrounding whitespace still reads as "ok".
		return res == null ? "failed" : res.trim();
	}

	/**
	 * Asks the server in the background for the conversations, keeps their unread total in
	 * INBOX_MESSAGE_COUNT and hands it to the callback (on the worker thread). Nothing when logged
	 * out or without an answer.
	 */
	public void poll(final Activity context, final NavBCallback callback) {
		// When logged out, no thread starts and the callback is never called.
		if (!UserService.getInstance().islogin(context)) {
			return;
		}
		new Thread() {
			public void run() {
				try {
					SharedPreferences settings = context.getSharedPreferences("USER_MESSAGE_SHAREDPREFERENCES",
							Context.MODE_PRIVATE);
					UserMessageSqlLiteHelper db = new UserMessageSqlLiteHelper(context);
					// The newest local system message tells the server which broadcasts are
					// already known.
					List<UserMessage> sys = db.query("select * from user_message where type=1 order by id desc limit 1", null);
					db.close();
					JSONObject req = new JSONObject();
					req.put("action", "receive");
					req.put("fromuser", me());
					// Falls back on the id getMessage saved, and then on "0" when neither exists.
					req.put("sysmessageid", sys.isEmpty() ? settings.getString("LAST_BROADCAST_MESSAGE_ID", "0")
							: String.valueOf(sys.get(0).getId()));
					JSONArray array = new JSONArray(UserInfoCrypto.post(BaseInterfaceConstants.MYMESSAGE_RECEIVE,
							req.toString()));
					int count = 0;
					for (int i = 0; i < array.length(); i++) {
						// Each array entry is one conversation, and their unread counts are
						// summed; for example 2 and 3 give 5.
						count += array.getJSONObject(i).getInt("unreadMessageCount");
					}
					settings.edit().putString("INBOX_MESSAGE_COUNT", String.valueOf(count)).commit();
					// Runs on this worker thread, so a callback that touches views has to post to
					// the UI thread itself.
					callback.taskFinished(count);
				} catch (Exception e) {
					// Any failure, including a missing unreadMessageCount key, leaves the stored
					// count as it was and skips the callback.
					Log.e(TAG, "poll failed: " + e);
				}
			}
		}.start();
	}
}
