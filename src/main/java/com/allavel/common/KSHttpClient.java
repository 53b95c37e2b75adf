/*
 * Every public call goes through request, which escapes the URL, optionally posts a body, and
 * reads the whole answer into memory before disconnecting. The public methods only shape the body
 * and turn the bytes into a stream or UTF-8 text.
 */
package com.allavel.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * The app's HTTP calls. URLs come as the code writes them, with raw ^ [ ] ( ) * and the like;
 * characters that a URI can't hold are escaped on the way out.
 */
public class KSHttpClient {

	private static final String TAG = "KSHttpClient";

	private static String escape(String url) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : url.getBytes("UTF-8")) {
			int c = b & 0xff;
			// Escapes every UTF-8 byte above 126 or at or below 32, plus the listed characters. %
			// itself passes through, so existing escapes survive. E.g. a space becomes %20 and 中
			// becomes %E4%B8%AD.
			if (c > 126 || c <= 32 || "^{}|\\\"<>`".indexOf(c) >= 0) {
				sb.append('%').append(String.format("%02X", c));
			} else {
				sb.append((char) c);
			}
		}
		return sb.toString();
	}

	private static byte[] request(String url, String contentType, byte[] body) throws Exception {
		Log.v(TAG, url);
		HttpURLConnection conn = (HttpURLConnection) new URL(escape(url)).openConnection();
		// A body makes the call a POST with that content type; without one it stays a GET.
		if (body != null) {
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", contentType);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
		}
		try {
			// Anything but 200 yields null rather than an exception; I/O failures still throw to
			// the caller.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				bytes.write(buf, 0, n);
			}
			in.close();
			return bytes.toByteArray();
		} finally {
			// Runs only after the body has been read in full, which is why getStreamFromGet can
			// hand back an in-memory stream with nothing left to close.
			conn.disconnect();
		}
	}

	private static String text(byte[] bytes) throws Exception {
		return bytes == null ? null : new String(bytes, "UTF-8");
	}

	/** The answer's body, or null when the server doesn't answer 200. */
	public static InputStream getStreamFromGet(String url) throws Exception {
		byte[] bytes = request(url, null, null);
		return bytes == null ? null : new ByteArrayInputStream(bytes);
	}

	public static String getStringFromGet(String url) throws Exception {
		return text(request(url, null, null));
	}

	/** Posts the parameters as a form, each value as its text. */
	public static String getStringFromPost(String url, Map<String, Object> params) throws Exception {
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, Object> param : params.entrySet()) {
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
		}
		return text(request(url, "application/x-www-form-urlencoded", form.toString().getBytes("UTF-8")));
	}

	/** Posts the text as the body. */
	public static String getStringFromPost(String url, String body) throws Exception {
		return text(request(url, "text/plain; charset=UTF-8", body.getBytes("UTF-8")));
	}
}
