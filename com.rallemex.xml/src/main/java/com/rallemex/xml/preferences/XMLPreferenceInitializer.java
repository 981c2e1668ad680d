/*
 * Sets the XML plugin's preference defaults: the auto-activation delay and trigger strings, the
 * folding switches, and, for each syntax-coloring key, a color plus "_bold" and "_italic" flags.
 * The flag keys are built by appending those suffixes to the color key, which gives the same
 * strings as the EDITOR_*_BOLD and EDITOR_*_ITALIC constants in XMLPreferenceNames.
 */
package com.rallemex.xml.preferences;

import com.rallemex.xml.internal.XMLPlugin;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.swt.graphics.RGB;

public class XMLPreferenceInitializer extends AbstractPreferenceInitializer {

	/*
	 * 
	 * @see
	 * org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#initializeDefaultPreferences
	 * ()
	 */
	@Override
	public void initializeDefaultPreferences() {
		IPreferenceStore store = XMLPlugin.getDefault().getPreferenceStore();
		// Stored as an int, matching the INT overlay key of the delay field on the editor page.
		store.setDefault(XMLPreferenceNames.XML_AUTO_DELAY, 200);
		store.setDefault(XMLPreferenceNames.XML_AUTO_PROPOSE, true);
		// Both trigger sets are kept as plain strings: "</" for XML content and "<: " for tags.
		store.setDefault(XMLPreferenceNames.XML_PROPOSE_CHAR, "</"); //$NON-NLS-1$
		store.setDefault(XMLPreferenceNames.TAG_PROPOSE_CHAR, "<: "); //$NON-NLS-1$

		// CDATA and processing-instruction folding get no default here, so the store's boolean
		// default of false applies to those keys.
		store.setDefault(XMLPreferenceNames.EDITOR_FOLDING_XML, true);
		store.setDefault(XMLPreferenceNames.EDITOR_FOLDING_COMMENTS, true);

		// Syntax coloring defaults
		PreferenceConverter.setDefault(store, XMLPreferenceNames.XML_DEFAULT, new RGB(
				0x00, 0x00, 0x00));
		// XML_DEFAULT + "_bold" gives "xml_default_bold", which equals EDITOR_XML_DEFAULT_BOLD;
		// renaming a color key renames both of its flag keys.
		store.setDefault(XMLPreferenceNames.XML_DEFAULT + "_bold", false);
		store.setDefault(XMLPreferenceNames.XML_DEFAULT + "_italic", false);

		PreferenceConverter.setDefault(store, XMLPreferenceNames.XML_PROC_INSTR, new RGB(
				0x80, 0x80, 0x80));
		store.setDefault(XMLPreferenceNames.XML_PROC_INSTR + "_bold",
				false);
		store.setDefault(XMLPreferenceNames.XML_PROC_INSTR + "_italic",
				false);

		PreferenceConverter.setDefault(store, XMLPreferenceNames.XML_DOCTYPE, new RGB(
				0x80, 0x80, 0x80));
		store.setDefault(XMLPreferenceNames.XML_DOCTYPE + "_bold", false);
		// Apart from the bold task tag, the doctype's italic flag is the only style flag set to
		// true.
		store.setDefault(XMLPreferenceNames.XML_DOCTYPE + "_italic", true);

		PreferenceConverter.setDefault(store, XMLPreferenceNames.XML_COMMENT, new RGB(0x00,
				0x80, 0x00));
		store.setDefault(XMLPreferenceNames.XML_COMMENT + "_bold", false);
		store.setDefault(XMLPreferenceNames.XML_COMMENT + "_italic", false);

		PreferenceConverter.setDefault(store, XMLPreferenceNames.XML_CDATA, new RGB(0x00,
				0x80, 0x00));
		store.setDefault(XMLPreferenceNames.XML_CDATA + "_bold", false);
		store.setDefault(XMLPreferenceNames.XML_CDATA + "_italic", false);

		PreferenceConverter.setDefault(store, XMLPreferenceNames.XML_ATTR_VALUE, new RGB(
				0x80, 0x00, 0x00));
		store.setDefault(XMLPreferenceNames.XML_ATTR_VALUE + "_bold", false);
		store
				.setDefault(XMLPreferenceNames.XML_ATTR_VALUE + "_italic", false);

		PreferenceConverter.setDefault(store, XMLPreferenceNames.XML_TAG, new RGB(0x00, 0x00,
				0xFF));
		store.setDefault(XMLPreferenceNames.XML_TAG + "_bold", false);
		store.setDefault(XMLPreferenceNames.XML_TAG + "_italic", false);

		PreferenceConverter.setDefault(store, XMLPreferenceNames.TASK_TAG, new RGB(0x7F,
				0x9F, 0xBF));
		// Task tags are the only key whose default is bold.
		store.setDefault(XMLPreferenceNames.TASK_TAG + "_bold", true);
		store.setDefault(XMLPreferenceNames.TASK_TAG + "_italic", false);
	}

}
