/*
 * Encodes the user requests and decodes their replies. post chains the two around one KSHttpClient
 * POST. For example, "ab" encodes to "YWI=".
 */
package com.allavel.user;

import android.util.Base64;

import com.allavel.common.KSHttpClient;

/**
 * The encoding of the user requests and replies (login, messages, friends): the text's UTF-8
 * bytes in Base64. The server uses the same pair.
 */
public class UserInfoCrypto {

	public static String encrypt(String text) throws Exception {
		// NO_WRAP keeps the output on one line, with no line breaks.
		return Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP);
	}

	public static String decrypt(String text) throws Exception {
		if (text == null) {
			return null;
		}
		// Surrounding whitespace is trimmed before decoding. Text that is not Base64 throws.
		return new String(Base64.decode(text.trim(), Base64.NO_WRAP), "UTF-8");
	}

	/** Posts the encrypted JSON request and returns the decrypted reply, null without one. */
	public static String post(String url, String json) throws Exception {
		// A null reply passes through decrypt as null.
		return decrypt(KSHttpClient.getStringFromPost(url, encrypt(json)));
	}
}
