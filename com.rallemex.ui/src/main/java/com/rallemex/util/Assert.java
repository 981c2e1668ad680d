package com.rallemex.util;

/**
 * Argument checks that throw an unchecked exception when they fail.
 */
public final class Assert {
	private Assert() {
	}

	public static void isNotNull(Object o) {
		org.eclipse.core.runtime.Assert.isNotNull(o);
	}
}
