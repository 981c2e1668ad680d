/*
 * Gives a ConfigurableScanner a single token property and no rules, so the only token it returns
 * is the default one.
 */
package com.rallemex.ui.text;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Gives a whole partition the one style stored under a preference key.
 */
public class SingleTokenScanner extends ConfigurableScanner {
	private final String fProperty;

	public SingleTokenScanner(IColorManager manager, IPreferenceStore store, String property) {
		super(manager, store);
		fProperty = property;
		initialize();
	}

	protected List createRules() {
		setDefaultReturnToken(getToken(fProperty));
		// An empty rule list leaves every character to the default token, so the whole partition
		// gets the style of fProperty.
		return new ArrayList();
	}

	protected String[] getTokenProperties() {
		return new String[] { fProperty };
	}
}
