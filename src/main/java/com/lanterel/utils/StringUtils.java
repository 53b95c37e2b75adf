package com.lanterel.utils;

/**
 * String helpers of the Kaixin code. KaixinService imports this class but calls none of its
 * members yet, so it holds none.
 */
public class StringUtils {
}
