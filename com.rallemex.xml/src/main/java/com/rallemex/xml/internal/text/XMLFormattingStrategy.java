/*
 * Formatting strategy that re-indents an XML editor's document through XMLFormatter, using the
 * editor's parsed model. formatterStarts queues the document and partition of each formatting
 * context. Each format call takes one pair off the front, first in first out, and formatterStops
 * drops any pairs left.
 */
package com.rallemex.xml.internal.text;

import com.rallemex.ui.internal.UIPlugin;
import com.rallemex.util.StringUtils;
import com.rallemex.xml.XMLDocument;
import com.rallemex.xml.XMLModel;
import com.rallemex.xml.editors.XMLEditor;
import com.rallemex.xml.internal.XMLPlugin;

import java.util.LinkedList;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TypedPosition;
import org.eclipse.jface.text.formatter.ContextBasedFormattingStrategy;
import org.eclipse.jface.text.formatter.FormattingContextProperties;
import org.eclipse.jface.text.formatter.IFormattingContext;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.texteditor.AbstractDecoratedTextEditorPreferenceConstants;

public class XMLFormattingStrategy extends ContextBasedFormattingStrategy {
	protected XMLEditor fEditor;
	private final LinkedList fDocuments = new LinkedList();
	private final LinkedList fPartitions = new LinkedList();

	public XMLFormattingStrategy (XMLEditor editor) {
		super();
		fEditor = editor;
	}

	/*
	 * @see IFormattingStrategy#format()
	 */
	public void format() {
		super.format();

		// Taken off the queues before the checks below, so both queues stay in step even when
		// formatting is skipped.
		IDocument document = (IDocument)fDocuments.removeFirst();
		TypedPosition partition = (TypedPosition)fPartitions.removeFirst();

		if (null == fEditor) {
			return;
		}

		XMLModel model = fEditor.getModel();
		if (null == model) {
			return;
		}

		XMLDocument root = model.getXMLDocument();
		if (null == root) {
			return;
		}

		if (document != null) {
			XMLFormatter formatter = createFormatter();
			// Tabs are used unless the preference asks for conversion to spaces.
			formatter.setUsingTab(!isTabConversionEnabled());
			formatter.setTabSize(getTabSize());
			formatter.setDocument(document);

			try {
				// A partition length of 0, or one equal to the document length, formats the whole
				// document.
				formatter.format(root, partition.getOffset(), partition.getLength());
			} catch(BadLocationException e) {
				XMLPlugin.log(e);
			}
		}
	}

	public void formatterStarts(IFormattingContext context) {
		super.formatterStarts(context);
		fDocuments.addLast(context.getProperty(FormattingContextProperties.CONTEXT_MEDIUM));
		fPartitions.addLast(context.getProperty(FormattingContextProperties.CONTEXT_PARTITION));
	}

	public void formatterStops() {
		super.formatterStops();
		fDocuments.clear();
		fPartitions.clear();
	}

	/**
	 * Subclasses can return a formatter subclass; format applies the tab and document settings
	 * after creation.
	 */
	protected XMLFormatter createFormatter() {
		return new XMLFormatter();
	}

	protected boolean isTabConversionEnabled() {
		return UIPlugin.getDefault().getPreferenceStore().getBoolean("tab.char");
	}

	protected int getTabSize() {
		int size = -1;
		IPreferenceStore store = UIPlugin.getDefault().getPreferenceStore();
		// The plugin's own tab size applies only when its default flag is off; a value read as
		// negative falls back to the editor-wide tab width.
		if (!store.getBoolean("tab.default")) {
			size = StringUtils.toInt(store.getString("tab.size"), -1);
		}

		if (size < 0) {
			size = EditorsUI.getPreferenceStore().getInt(AbstractDecoratedTextEditorPreferenceConstants.EDITOR_TAB_WIDTH);
		}

		return size;
	}
}
