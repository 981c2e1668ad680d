/*
 * Runs the editor's Format command, and the XMLFormatter directly, then compares the document text
 * with the expected layout. Indentation comes from the tab.char, tab.default and tab.size keys in
 * the UI plugin's preference store, which tearDown resets after each test.
 */
package com.rallemex.tests.xml;

import static org.junit.Assert.assertEquals;

import com.rallemex.buffer.CharBuffer;
import com.rallemex.tests.Workbench;
import com.rallemex.ui.internal.UIPlugin;
import com.rallemex.xml.XMLModelParser;
import com.rallemex.xml.grammars.GrammarManager;
import com.rallemex.xml.internal.text.XMLFormatter;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.After;
import org.junit.Test;

/**
 * The XML editor's Format command (Ctrl+Shift+F) on the whole text and on a selection, indenting
 * as tab.char, tab.default and tab.size say.
 */
public class FormatTest {

	@After
	public void tearDown() {
		Workbench.closeAll();
		IPreferenceStore store = UIPlugin.getDefault().getPreferenceStore();
		store.setToDefault("tab.char");
		store.setToDefault("tab.default");
		store.setToDefault("tab.size");
	}

	/**
	 * The command edits the document in place, and the document is returned so the caller can read
	 * its text.
	 */
	private static IDocument format(ITextEditor editor) throws Exception {
		editor.getSite().getService(IHandlerService.class).executeCommand("com.rallemex.ui.edit.text.format", null);
		return editor.getDocumentProvider().getDocument(editor.getEditorInput());
	}

	@Test
	public void formatsWholeTextWithSpaces() throws Exception {
		IPreferenceStore store = UIPlugin.getDefault().getPreferenceStore();
		// These values give two spaces per level in the expected text, where an element holding
		// only text stays on one line and the comment stays beside <c/>.
		store.setValue("tab.char", true);
		store.setValue("tab.default", false);
		store.setValue("tab.size", 2);
		ITextEditor editor = Workbench.open(Workbench.createFile("format.xml",
				"<a><b x=\"1\">text</b><c/><!-- c --><d>\n<e/></d></a>"));
		assertEquals("<a>\n  <b x=\"1\">text</b>\n  <c/><!-- c -->\n  <d>\n    <e/>\n  </d>\n</a>",
				format(editor).get());
	}

	/** Right after typing, before the reconciler ran; only the selected line is formatted. */
	@Test
	public void formatsSelectionWithTabsRightAfterTyping() throws Exception {
		ITextEditor editor = Workbench.open(Workbench.createFile("format.xml", "<r>\n<a><b/></a>\n<c><d/></c>\n</r>"));
		// Offset 7 is the start of "<b/>", so "<x/>" goes in front of it.
		editor.selectAndReveal(7, 0);
		AutoEditTest.type(editor, "<x/>");
		// After typing, the second line "<a><x/><b/></a>" runs from offset 4 for 15 chars, so the
		// selection covers exactly that line and the c line keeps its form.
		editor.selectAndReveal(4, 15);
		assertEquals("<r>\n\t<a>\n\t\t<x/>\n\t\t<b/>\n\t</a>\n<c><d/></c>\n</r>", format(editor).get());
	}

	/** A formatter formats again from the start of the text, as on its first run. */
	@Test
	public void formatterUsedAgainLeavesFormattedTextAsItIs() throws Exception {
		XMLFormatter formatter = new XMLFormatter();
		formatter.setUsingTab(true);
		formatter.setTabSize(4);
		IDocument document = new Document("<a><b/></a>");
		// Each pass parses the current text anew but reuses the same formatter, and the second
		// pass, run on already formatted text, must leave it unchanged.
		for (int i = 0; i < 2; i++) {
			XMLModelParser parser = new XMLModelParser(GrammarManager.getSymbolTable());
			parser.parse(new CharBuffer(null, document.get().toCharArray()));
			formatter.setDocument(document);
			formatter.format(parser.getDocument(), 0, 0);
			assertEquals("<a>\n\t<b/>\n</a>", document.get());
		}
	}
}
