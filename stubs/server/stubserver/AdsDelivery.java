/*
 * The in-house ad server's delivery (al.php): picks, in turn, one of the ads that ads-delivery.json
 * holds for the request's zone and size (size "*" fits any) and answers its HTML with the
 * "adrefresh" header; without one it answers "banner: false". Each delivery is counted on the ad.
 */
package stubserver;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdsDelivery implements StubServer.Handler {

	private static final List<JSONObject> ADS = Collections.synchronizedList(new ArrayList<JSONObject>());
	private int turn;

	public AdsDelivery() {
		try {
			JSONArray ads = new JSONArray(Files.readString(StubServer.DATA.toPath().resolve("ads-delivery.json")));
			for (int i = 0; i < ads.length(); i++) {
				ADS.add(ads.getJSONObject(i));
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The ads on offer (a test may withdraw or add some). */
	public static List<JSONObject> ads() {
		return ADS;
	}

	public synchronized void handle(Request request) throws Exception {
		String zone = request.param("zoneid");
		String size = request.param("ad_size");
		if (zone == null || size == null || !"android".equals(request.param("client_sdk"))) {
			request.reply(400, "text/plain", "zoneid, ad_size and client_sdk=android wanted");
			return;
		}
		List<JSONObject> fit = new ArrayList<JSONObject>();
		synchronized (ADS) {
			for (JSONObject ad : ADS) {
				if (ad.getString("zoneid").equals(zone) && (ad.getString("size").equals(size) || ad.getString("size").equals("*"))) {
					fit.add(ad);
				}
			}
		}
		if (fit.isEmpty()) {
			request.header("banner", "false");
			request.reply(200, "text/html", "");
			return;
		}
		JSONObject ad = fit.get(turn++ % fit.size());
		ad.put("impressions", ad.optInt("impressions") + 1);
		request.header("adrefresh", String.valueOf(ad.getInt("adrefresh")));
		request.reply(200, "text/html", ad.getString("html"));
	}
}
