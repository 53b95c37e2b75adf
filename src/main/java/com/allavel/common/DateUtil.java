/*
 * Parses and formats dates with a new SimpleDateFormat on each call, so calls on different threads
 * share no formatter; both directions use the default time zone.
 */
package com.allavel.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	/** A date written "yyyy-MM-dd", or null. */
	public static Date getDate(String text) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd").parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	public static String formatDate(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	/** A server time, in milliseconds or written "yyyy-MM-dd HH:mm:ss", in the pattern; else as it came. */
	public static String formatDate(String text, String pattern) {
		try {
			// Digits are read as epoch milliseconds; a null text fails both parses and comes back
			// as null.
			return formatDate(new Date(Long.parseLong(text.trim())), pattern);
		} catch (Exception e) {
			try {
				return formatDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text), pattern);
			} catch (Exception e1) {
				return text;
			}
		}
	}
}
