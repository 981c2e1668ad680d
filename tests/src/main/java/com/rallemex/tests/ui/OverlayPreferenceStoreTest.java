package com.rallemex.tests.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rallemex.ui.preferences.OverlayPreferenceStore;
import com.rallemex.ui.preferences.OverlayPreferenceStore.OverlayKey;

import org.eclipse.jface.preference.PreferenceStore;
import org.junit.Before;
import org.junit.Test;

/**
 * The overlay a preference page edits: only propagate() writes to the parent, and only the covered
 * keys; loadDefaults() brings back the parent's defaults.
 */
public class OverlayPreferenceStoreTest {
	private final PreferenceStore fParent = new PreferenceStore();
	private OverlayPreferenceStore fOverlay;

	@Before
	public void setUp() {
		fParent.setDefault("b", true); //$NON-NLS-1$
		fParent.setDefault("i", 5); //$NON-NLS-1$
		fParent.setDefault("s", "x"); //$NON-NLS-1$ //$NON-NLS-2$
		fParent.setValue("b", false); //$NON-NLS-1$
		fParent.setValue("i", 7); //$NON-NLS-1$
		fOverlay = new OverlayPreferenceStore(fParent, new OverlayKey[] {
				new OverlayKey(OverlayPreferenceStore.BOOLEAN, "b"), //$NON-NLS-1$
				new OverlayKey(OverlayPreferenceStore.INT, "i"), //$NON-NLS-1$
				new OverlayKey(OverlayPreferenceStore.STRING, "s") }); //$NON-NLS-1$
		fOverlay.load();
	}

	@Test
	public void propagateWritesTheCoveredKeysOnly() {
		assertFalse(fOverlay.getBoolean("b")); //$NON-NLS-1$
		// a text field writes an int key as text
		fOverlay.setValue("i", "9"); //$NON-NLS-1$ //$NON-NLS-2$
		fOverlay.setValue("s", "y"); //$NON-NLS-1$ //$NON-NLS-2$
		fOverlay.setValue("other", "z"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(7, fParent.getInt("i")); //$NON-NLS-1$
		fOverlay.propagate();
		assertEquals(9, fParent.getInt("i")); //$NON-NLS-1$
		assertEquals("y", fParent.getString("s")); //$NON-NLS-1$ //$NON-NLS-2$
		assertFalse(fParent.contains("other")); //$NON-NLS-1$
	}

	@Test
	public void loadDefaultsRestoresTheParentDefaults() {
		fOverlay.setValue("s", "y"); //$NON-NLS-1$ //$NON-NLS-2$
		fOverlay.loadDefaults();
		assertTrue(fOverlay.getBoolean("b")); //$NON-NLS-1$
		assertEquals(5, fOverlay.getInt("i")); //$NON-NLS-1$
		assertEquals("x", fOverlay.getString("s")); //$NON-NLS-1$ //$NON-NLS-2$
		assertFalse(fParent.getBoolean("b")); //$NON-NLS-1$
		fOverlay.propagate();
		assertTrue(fParent.getBoolean("b")); //$NON-NLS-1$
		assertEquals(5, fParent.getInt("i")); //$NON-NLS-1$
	}
}
