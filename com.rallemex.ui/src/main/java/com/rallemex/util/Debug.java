package com.rallemex.util;

import com.rallemex.ui.internal.UIPlugin;

/**
 * Reports exceptions: expected ones only when the system property rallemex.debug is set,
 * unexpected ones always.
 */
public final class Debug {
	private Debug() {
	}

	/** Prints an expected exception to stderr when rallemex.debug is set. */
	public static void debug(Throwable e) {
		if (System.getProperty("rallemex.debug") != null) //$NON-NLS-1$
			e.printStackTrace();
	}

	/** Logs an unexpected exception to the platform log, or to stderr outside a running platform. */
	public static void error(Throwable e) {
		if (UIPlugin.getDefault() != null)
			UIPlugin.log(e);
		else
			e.printStackTrace();
	}
}
