/*
 * Preference page for XML syntax coloring. It gives the shared coloring page a table of labelled
 * color keys and builds a read-only XML preview whose highlighting follows the settings being
 * edited. Values are saved to the XML plugin's store. The preview reads a chain of stores in which
 * the page's unsaved overlay values come first.
 */
package com.rallemex.xml.preferences;

import com.rallemex.ui.internal.UIPlugin;
import com.rallemex.ui.preferences.ColoringConfigurationPage;
import com.rallemex.ui.text.SourcePreviewerUpdater;
import com.rallemex.xml.internal.XMLPlugin;
import com.rallemex.xml.text.XMLPartitionScanner;
import com.rallemex.xml.text.XMLSimpleSourceViewerConfiguration;
import com.rallemex.xml.text.XMLTextTools;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.texteditor.ChainedPreferenceStore;

public class XMLColoringConfigurationPage extends ColoringConfigurationPage {

	/**
	 * Each row is {label, preference key}, and a null key marks a category heading.
	 */
	private static final String[][] xmlColorListModel = new String[][] {
			new String[] { XPMessages.PreferencePage_coloring_category_xml, null },
			new String[] { XPMessages.PreferencePage_tag, XMLPreferenceNames.XML_TAG },
			new String[] { XPMessages.PreferencePage_attr, XMLPreferenceNames.XML_ATTR_VALUE },
			new String[] { XPMessages.PreferencePage_cdata, XMLPreferenceNames.XML_CDATA },
			new String[] { XPMessages.PreferencePage_doctype, XMLPreferenceNames.XML_DOCTYPE },
			new String[] { XPMessages.PreferencePage_pi, XMLPreferenceNames.XML_PROC_INSTR },
			new String[] { XPMessages.PreferencePage_others, XMLPreferenceNames.XML_DEFAULT },

			new String[] { XPMessages.PreferencePage_coloring_category_comments, null },
			new String[] { XPMessages.PreferencePage_comment, XMLPreferenceNames.XML_COMMENT },
			new String[] { XPMessages.PreferencePage_task_tag, XMLPreferenceNames.TASK_TAG } };

	/**
	 * @see com.rallemex.ui.preferences.AbstractPreferencePage#getPlugin()
	 */
	@Override
	protected Plugin getPlugin() {
		return XMLPlugin.getDefault();
	}

	/**
	 * @see com.rallemex.ui.preferences.AbstractPreferencePage#getPluginId()
	 */
	@Override
	protected String getPluginId() {
		return XMLPlugin.PLUGIN_ID;
	}

	/**
	 * @see com.rallemex.ui.preferences.ColoringConfigurationPage#getColorModel()
	 */
	@Override
	protected String[][] getColorModel() {
		return xmlColorListModel;
	}

	/**
	 * @see com.rallemex.ui.preferences.AbstractPreferencePage#doGetPreferenceStore()
	 */
	@Override
	protected IPreferenceStore doGetPreferenceStore() {
		// Values edited on this page are stored in the XML plugin's own preference store.
		return XMLPlugin.getDefault().getPreferenceStore();
	}

	/**
	 * @see com.rallemex.ui.preferences.ColoringConfigurationPage#createPreviewer(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected SourceViewer createPreviewer(Composite parent) {
		IPreferenceStore editorStore = EditorsUI.getPreferenceStore();
		IPreferenceStore uiStore = UIPlugin.getDefault().getPreferenceStore();
		// ChainedPreferenceStore answers each key from the first store that contains it, so the
		// page's overlay values win over the UI plugin store, which in turn wins over the general
		// editors store.
		IPreferenceStore storeChain = new ChainedPreferenceStore(new IPreferenceStore[] {
				getOverlayPreferenceStore(), uiStore, editorStore });

		// The preview has no vertical ruler, no overview ruler and no annotation overview, only
		// scroll bars and a border.
		SourceViewer viewer = new SourceViewer(parent, null, null, false,
				SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
		XMLSimpleSourceViewerConfiguration config = new XMLSimpleSourceViewerConfiguration(storeChain,
				getColorManager());
		viewer.configure(config);
		// The preview only displays the sample; its text cannot be changed.
		viewer.setEditable(false);

		// The sample text is read from the resource preview.xml through the base page.
		String sourceContent = loadPreviewContentFromFile("preview.xml");
		IDocument document = new Document(sourceContent);
		// The partitioner splits the sample into XML content types so the configuration can color
		// each kind of region.
		FastPartitioner partitioner = new FastPartitioner(new XMLPartitionScanner(null),
				XMLTextTools.LEGAL_CONTENT_TYPES);
		document.setDocumentPartitioner(partitioner);
		// connect comes after setDocumentPartitioner, so the partitioner computes partitions for
		// the document it is attached to.
		partitioner.connect(document);
		viewer.setDocument(document);

		// The updater is created for its effect on the viewer and the reference is dropped; it
		// gets the same store chain as the configuration, so both react to the same values.
		new SourcePreviewerUpdater(viewer, config, storeChain);
		return viewer;
	}

}
