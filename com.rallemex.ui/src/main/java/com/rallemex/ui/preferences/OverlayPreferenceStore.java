package com.rallemex.ui.preferences;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;

/**
 * An in-memory copy of some keys of a parent store, edited by a preference page: load() copies
 * the parent's defaults and values, loadDefaults() goes back to those defaults, propagate() writes
 * the keys back, and between start() and stop() changes made to the parent are copied in.
 */
public class OverlayPreferenceStore extends PreferenceStore {
	public static final int BOOLEAN = 0;
	public static final int INT = 1;
	public static final int STRING = 2;

	/** A key of the parent store and its type. */
	public static class OverlayKey {
		final int fType;
		final String fKey;

		public OverlayKey(int type, String key) {
			fType = type;
			fKey = key;
		}
	}

	private final IPreferenceStore fParent;
	private final OverlayKey[] fKeys;
	private final IPropertyChangeListener fParentListener = event -> {
		OverlayKey key = find(event.getProperty());
		if (key != null)
			copy(key, false);
	};

	public OverlayPreferenceStore(IPreferenceStore parent, OverlayKey[] keys) {
		fParent = parent;
		fKeys = keys;
	}

	public void load() {
		for (OverlayKey key : fKeys) {
			copy(key, true);
			copy(key, false);
		}
	}

	public void loadDefaults() {
		for (OverlayKey key : fKeys)
			setToDefault(key.fKey);
	}

	public void propagate() {
		for (OverlayKey key : fKeys) {
			if (key.fType == BOOLEAN)
				fParent.setValue(key.fKey, getBoolean(key.fKey));
			else if (key.fType == INT)
				fParent.setValue(key.fKey, getInt(key.fKey));
			else
				fParent.setValue(key.fKey, getString(key.fKey));
		}
	}

	public void start() {
		fParent.addPropertyChangeListener(fParentListener);
	}

	public void stop() {
		fParent.removePropertyChangeListener(fParentListener);
	}

	private OverlayKey find(String name) {
		for (OverlayKey key : fKeys) {
			if (key.fKey.equals(name))
				return key;
		}
		return null;
	}

	/** Copies the parent's default or current value of the key. */
	private void copy(OverlayKey key, boolean isDefault) {
		String name = key.fKey;
		if (key.fType == BOOLEAN) {
			if (isDefault)
				setDefault(name, fParent.getDefaultBoolean(name));
			else
				setValue(name, fParent.getBoolean(name));
		} else if (key.fType == INT) {
			if (isDefault)
				setDefault(name, fParent.getDefaultInt(name));
			else
				setValue(name, fParent.getInt(name));
		} else if (isDefault) {
			setDefault(name, fParent.getDefaultString(name));
		} else {
			setValue(name, fParent.getString(name));
		}
	}
}
