package com.rallemex.widget;

import org.eclipse.swt.widgets.Control;

/**
 * Small SWT helpers.
 */
public final class UIUtils {

	private UIUtils() {
	}

	/** True when the control exists and is not disposed; safe off the UI thread. */
	public static boolean okToUse(Control c) {
		return c != null && !c.isDisposed();
	}
}
