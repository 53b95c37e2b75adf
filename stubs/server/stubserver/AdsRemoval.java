/*
 * The ad-removal check (i.jsp): {"i":1} for an activation token that ads-privileged.json, or a
 * test through grant, marks privileged; {"i":0} for any other.
 */
package stubserver;

import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdsRemoval implements StubServer.Handler {

	private static final Set<String> PRIVILEGED = Collections.synchronizedSet(new HashSet<String>());

	public AdsRemoval() {
		try {
			JSONArray tokens = new JSONArray(Files.readString(StubServer.DATA.toPath().resolve("ads-privileged.json")));
			for (int i = 0; i < tokens.length(); i++) {
				PRIVILEGED.add(tokens.getString(i));
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static void grant(String token) {
		PRIVILEGED.add(token);
	}

	public void handle(Request request) throws Exception {
		String token = request.param("token");
		boolean granted = token != null && !token.isEmpty() && PRIVILEGED.contains(token);
		request.json(new JSONObject().put("i", granted ? 1 : 0));
	}
}
