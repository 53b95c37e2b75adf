/*
 * String helpers that tolerate null: a literal replace, URL encoding and decoding that fall back
 * to the input on failure, and a prefix bounded by byte length.
 */
package com.allavel.common;

import java.net.URLDecoder;
import java.net.URLEncoder;

public class StringUtil {

	/** Replaces every occurrence of find, literally. */
	public static String replace(String src, String find, String repl) {
		// An empty find is refused because String.replace would then insert repl between every
		// character.
		if (src == null || find == null || find.length() == 0) {
			return src;
		}
		return src.replace(find, repl == null ? "" : repl);
	}

	public static String urlEncode(String s, String charset) {
		try {
			return URLEncoder.encode(s, charset);
		} catch (Exception e) {
			// An unsupported charset name lands here, so the text goes out unencoded instead of
			// the call failing.
			return s;
		}
	}

	/** The server's texts come GBK-encoded. */
	public static String urlDecode(String s) {
		return urlDecode(s, "GBK");
	}

	/** Gives the text back as it is when it can't be decoded. */
	public static String urlDecode(String s, String charset) {
		try {
			return URLDecoder.decode(s, charset);
		} catch (Exception e) {
			return s;
		}
	}

	/** The longest head of s that takes at most len bytes in the default charset, no character cut. */
	public static String bSubstring(String s, int len) {
		int i = 0;
		int bytes = 0;
		while (i < s.length()) {
			// Each character is measured alone in the default charset; with UTF-8, "ab中" and len 4
			// reach 1, 2, then 5 bytes, so the loop stops at i = 2 and returns "ab".
			bytes += s.substring(i, i + 1).getBytes().length;
			if (bytes > len) {
				break;
			}
			i++;
		}
		return s.substring(0, i);
	}
}
