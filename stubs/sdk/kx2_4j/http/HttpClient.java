// Stand-in for the outside Kaixin SDK (kx2_4j): plain GET and form POST to the Kaixin API
// (answered by the replacement server); an HTTP error status becomes a KxException.
package kx2_4j.http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import kx2_4j.KxException;

public class HttpClient {

	public Response get(String url, PostParameter[] params) throws KxException {
		return request("GET", url + "?" + encode(params), null);
	}

	public Response post(String url, PostParameter[] params) throws KxException {
		return request("POST", url, encode(params));
	}

	private static String encode(PostParameter[] params) throws KxException {
		StringBuilder sb = new StringBuilder();
		try {
			for (PostParameter p : params) {
				sb.append(sb.length() == 0 ? "" : "&").append(p.name).append('=')
						.append(URLEncoder.encode(p.value == null ? "" : p.value, "UTF-8"));
			}
		} catch (Exception e) {
			throw new KxException("bad parameters: " + e);
		}
		return sb.toString();
	}

	private static Response request(String method, String url, String form) throws KxException {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(method);
			if (form != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(form.getBytes("UTF-8"));
				out.close();
			}
			int status = conn.getResponseCode();
			InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				in.transferTo(body);
				in.close();
			}
			if (status >= 400) {
				throw new KxException(status + " " + body.toString("UTF-8"));
			}
			return new Response(body.toString("UTF-8"));
		} catch (KxException e) {
			throw e;
		} catch (Exception e) {
			throw new KxException(String.valueOf(e));
		}
	}
}
