package com.rallemex.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Static string and char-array helpers.
 */
public final class StringUtils {
	public static final String EMPTY_STRING = ""; //$NON-NLS-1$
	public static final char[] EMPTY_CHARS = {};
	public static final String ENT_LT = "&lt;"; //$NON-NLS-1$
	public static final String ENT_AMP = "&amp;"; //$NON-NLS-1$
	public static final String ENT_QUOT = "&quot;"; //$NON-NLS-1$
	public static final String ENT_APOS = "&apos;"; //$NON-NLS-1$

	private StringUtils() {
	}

	/** Null-safe equals: two nulls are equal. */
	public static boolean equals(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	/** The trimmed, non-empty tokens of s between sep; an empty array for null. */
	public static String[] split(String s, char sep) {
		List<String> tokens = new ArrayList<String>();
		if (s != null) {
			int start = 0;
			while (start <= s.length()) {
				int end = s.indexOf(sep, start);
				if (end == -1)
					end = s.length();
				String token = s.substring(start, end).trim();
				if (token.length() > 0)
					tokens.add(token);
				start = end + 1;
			}
		}
		return tokens.toArray(new String[tokens.size()]);
	}

	/** The int value of s, or def when s is null or not a number. */
	public static int toInt(String s, int def) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** First index at or after start of c in a, or -1. */
	public static int indexOf(char c, char[] a, int start) {
		for (int i = start; i < a.length; i++) {
			if (a[i] == c)
				return i;
		}
		return -1;
	}

	public static boolean startsWith(String s, char[] prefix, boolean caseSensitive) {
		return startsWith(s, prefix, 0, caseSensitive);
	}

	/** True if s starts with prefix[prefixStart..]; an empty prefix always matches. */
	public static boolean startsWith(String s, char[] prefix, int prefixStart, boolean caseSensitive) {
		int n = prefix.length - prefixStart;
		return s.regionMatches(!caseSensitive, 0, new String(prefix, prefixStart, n), 0, n);
	}

	/** A new array of a[start..end). */
	public static char[] subarray(char[] a, int start, int end) {
		return Arrays.copyOfRange(a, start, end);
	}
}
