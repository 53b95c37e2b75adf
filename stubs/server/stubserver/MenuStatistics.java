/* Usage statistics: counts the uses reported per package and partner, answers the new count. */
package stubserver;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MenuStatistics implements StubServer.Handler {

	public static final Map<String, Integer> counts = new HashMap<String, Integer>();

	public void handle(Request request) throws Exception {
		String key = request.param("packagename") + "/" + request.param("partner");
		int count;
		synchronized (counts) {
			count = counts.merge(key, 1, Integer::sum);
		}
		request.json(new JSONObject().put("count", count));
	}
}
