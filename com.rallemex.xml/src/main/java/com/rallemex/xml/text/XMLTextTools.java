/*
 * Supplies the XML partition types and the TextTools hooks: a partition scanner per document type
 * and a hover viewer configuration built on the plugin's combined preference store.
 */
package com.rallemex.xml.text;

import com.rallemex.ui.text.TextTools;
import com.rallemex.xml.internal.XMLPlugin;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.rules.IPartitionTokenScanner;
import org.eclipse.jface.text.source.SourceViewerConfiguration;

public class XMLTextTools extends TextTools {

    /**
     * Every XML partition type except the default one.
     */
    public static final String[] LEGAL_CONTENT_TYPES = { XMLPartitions.XML_PI, XMLPartitions.XML_DOCTYPE, XMLPartitions.XML_COMMENT, XMLPartitions.XML_CDATA, XMLPartitions.XML_TAG, XMLPartitions.XML_ATTR_VALUE };
    /**
     * The same types with the default type first. XMLSourceViewerConfiguration sizes and indexes
     * its scanners by this order, so entries cannot be reordered without changing the S_*
     * constants.
     */
    public static final String[] CONTENT_TYPES = { IDocument.DEFAULT_CONTENT_TYPE, XMLPartitions.XML_PI, XMLPartitions.XML_DOCTYPE, XMLPartitions.XML_COMMENT, XMLPartitions.XML_CDATA, XMLPartitions.XML_TAG, XMLPartitions.XML_ATTR_VALUE };

    public XMLTextTools(IPreferenceStore store) {
        super(store);
    }

    protected SourceViewerConfiguration createHoverSourceViewerConfiguration() {
        return new XMLSimpleSourceViewerConfiguration(XMLPlugin.getDefault().getCombinedPreferenceStore(), getColorManager());
    }

    protected IPartitionTokenScanner createPartitionScanner(String docType) {
        return new XMLPartitionScanner(docType);
    }

    /*
     * @see TextTools#getLegalContentTypes()
     */
    protected String[] getLegalContentTypes() {
        return LEGAL_CONTENT_TYPES;
    }
}
