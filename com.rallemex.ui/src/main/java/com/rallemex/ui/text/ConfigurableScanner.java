package com.rallemex.ui.text;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.BufferedRuleBasedScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;

/**
 * Rule-based scanner whose tokens are styled from preference keys: colour under the key, bold
 * under key_bold, italic under key_italic. Subclasses call initialize() once their fields are set.
 */
public abstract class ConfigurableScanner extends BufferedRuleBasedScanner implements IConfigurable {
	private static final String BOLD = "_bold"; //$NON-NLS-1$
	private static final String ITALIC = "_italic"; //$NON-NLS-1$

	private final IColorManager fColorManager;
	private final IPreferenceStore fStore;
	private final Map<String, Token> fTokens = new HashMap<String, Token>();

	protected ConfigurableScanner(IColorManager manager, IPreferenceStore store) {
		fColorManager = manager;
		fStore = store;
	}

	/** The rules of the scanner; may use getToken. */
	protected abstract List createRules();

	/** The preference keys of the tokens. */
	protected abstract String[] getTokenProperties();

	/** Creates the tokens, then the rules. */
	protected void initialize() {
		String[] keys = getTokenProperties();
		for (int i = 0; i < keys.length; i++)
			fTokens.put(keys[i], new Token(createTextAttribute(keys[i])));
		List rules = createRules();
		setRules((IRule[]) rules.toArray(new IRule[rules.size()]));
	}

	protected IToken getToken(String key) {
		return fTokens.get(key);
	}

	protected IPreferenceStore getPreferenceStore() {
		return fStore;
	}

	public boolean affectsTextPresentation(PropertyChangeEvent event) {
		return getTokenKey(event.getProperty()) != null;
	}

	/** Restyles the token of the changed key in place, from the store. */
	public void changeConfiguration(PropertyChangeEvent event) {
		String key = getTokenKey(event.getProperty());
		if (key != null)
			fTokens.get(key).setData(createTextAttribute(key));
	}

	private String getTokenKey(String property) {
		for (String key : fTokens.keySet()) {
			if (property.equals(key) || property.equals(key + BOLD) || property.equals(key + ITALIC))
				return key;
		}
		return null;
	}

	private TextAttribute createTextAttribute(String key) {
		int style = fStore.getBoolean(key + BOLD) ? SWT.BOLD : SWT.NORMAL;
		if (fStore.getBoolean(key + ITALIC))
			style |= SWT.ITALIC;
		return new TextAttribute(fColorManager.getColor(PreferenceConverter.getColor(fStore, key)), null, style);
	}
}
