package com.rallemex.ui.internal;

import org.eclipse.ui.IStartup;

/**
 * Loaded at workbench start-up so that the UI plug-in starts and task markers follow file changes
 * before any editor opens.
 */
public class UIStartup implements IStartup {

	public void earlyStartup() {
	}
}
