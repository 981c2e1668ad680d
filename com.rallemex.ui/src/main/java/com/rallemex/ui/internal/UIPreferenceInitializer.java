package com.rallemex.ui.internal;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Defaults of the keys that the editors read from UIPlugin's store.
 */
public class UIPreferenceInitializer extends AbstractPreferenceInitializer {

	public void initializeDefaultPreferences() {
		IPreferenceStore store = UIPlugin.getDefault().getPreferenceStore();
		// true means indent with spaces
		store.setDefault("tab.char", false); //$NON-NLS-1$
		store.setDefault("tab.default", true); //$NON-NLS-1$
		store.setDefault("tab.size", 4); //$NON-NLS-1$
		store.setDefault("rallemex.taskTags", "TODO,FIXME,XXX"); //$NON-NLS-1$ //$NON-NLS-2$
		store.setDefault("rallemex.taskPriorities", "NORMAL,HIGH,NORMAL"); //$NON-NLS-1$ //$NON-NLS-2$
		store.setDefault("rallemex.taskCaseSensitive", "enabled"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
