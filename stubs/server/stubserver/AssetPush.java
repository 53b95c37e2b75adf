/*
 * Push to a paired TV box (w.videoportal.example/webservice/push.jsp): a POST keeps the video
 * (playurl, videoname, videotype, asset ids...) for the box's machine code (token) and answers
 * {status, message}; a GET with token (what the box asks) answers the pushes kept for it.
 */
package stubserver;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetPush implements StubServer.Handler {

	private static final Map<String, JSONArray> pushes = new HashMap<String, JSONArray>();

	public void handle(Request request) throws Exception {
		String token = request.param("token");
		synchronized (pushes) {
			if (!"POST".equals(request.method)) {
				request.json(pushes.getOrDefault(token, new JSONArray()));
			} else if (token == null || token.isBlank() || request.param("playurl") == null) {
				request.json(new JSONObject().put("status", 1).put("message", "推送失败：没有电视盒的机器码"));
			} else {
				JSONObject push = new JSONObject();
				for (String name : new String[] { "playurl", "videotype", "type", "assetid", "assettype", "itemid", "idx", "showtime" }) {
					push.put(name, request.param(name));
				}
				// the app encodes the name itself before the form does
				push.put("videoname", Request.decode(request.param("videoname"), "UTF-8"));
				pushes.computeIfAbsent(token, k -> new JSONArray()).put(push);
				request.json(new JSONObject().put("status", 0).put("message", "已推送到电视盒：" + push.getString("videoname")));
			}
		}
	}
}
