/*
 * Drives the XML editor's auto-edit strategies with simulated KeyDown events on the text widget.
 * Keys go one at a time, and the event loop is pumped after each. open writes auto.xml, opens it
 * and places the caret at the '|' marker. caret renders the document back with '|' at the viewer's
 * selection, so each expected string shows the text and the caret together.
 */
package com.rallemex.tests.xml;

import static org.junit.Assert.assertEquals;

import com.rallemex.tests.Workbench;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.After;
import org.junit.Test;

/**
 * Auto-edit in smart insert mode, typed key by key into the XML editor without waiting for the
 * reconciler, as a user types.
 */
public class AutoEditTest {

	private ITextEditor fEditor;

	@After
	public void tearDown() {
		Workbench.closeAll();
	}

	/** Presses the keys of the text in the editor's text widget; '\n' is Enter. */
	static void type(ITextEditor editor, String keys) {
		StyledText text = Workbench.viewer(editor).getTextWidget();
		for (char c : keys.toCharArray()) {
			Event event = new Event();
			// Enter is sent as SWT.CR, and keyCode is set equal to the character.
			event.character = c == '\n' ? SWT.CR : c;
			event.keyCode = event.character;
			text.notifyListeners(SWT.KeyDown, event);
			// Pumping after each key lets work posted by one key finish before the next.
			Workbench.processEvents();
		}
	}

	/** Opens the text in the XML editor with the caret at '|'. */
	private IDocument open(String text) throws Exception {
		// The marker is stripped from the file content. The index of the first '|' in the marked
		// text is then the caret offset in the stripped text.
		fEditor = Workbench.open(Workbench.createFile("auto.xml", text.replace("|", "")));
		fEditor.selectAndReveal(text.indexOf('|'), 0);
		return fEditor.getDocumentProvider().getDocument(fEditor.getEditorInput());
	}

	private String caret(IDocument document) {
		ISourceViewer viewer = Workbench.viewer(fEditor);
		StringBuilder text = new StringBuilder(document.get());
		// Only the selection start is shown; its length is ignored.
		return text.insert(viewer.getSelectedRange().x, '|').toString();
	}

	@Test
	public void closingStartTagAddsEndTagAndEnterPutsItOnItsOwnLine() throws Exception {
		IDocument document = open("<r>\n\t|\n</r>");
		// Typing '>' after a start tag inserts the matching end tag after the caret.
		type(fEditor, "<p>");
		assertEquals("<r>\n\t<p>|</p>\n</r>", caret(document));
		// Enter between the tags puts the caret one tab deeper and moves "</p>" to its own line at
		// the <p> indent.
		type(fEditor, "\n");
		assertEquals("<r>\n\t<p>\n\t\t|\n\t</p>\n</r>", caret(document));
	}

	@Test
	public void enterInStartTagAlignsWithAttributesAndEndTagGoesToItsElementsIndent() throws Exception {
		IDocument document = open("<r>\n\t<a x=\"1\"| y=\"2\">\n</r>");
		type(fEditor, "\n");
		// The continuation line is aligned under the first attribute: one tab, then three spaces
		// for "<a ".
		assertEquals("<r>\n\t<a x=\"1\"\n\t   |y=\"2\">\n</r>", caret(document));
		// Moves the caret to the end of the <a> start tag's line.
		fEditor.selectAndReveal(document.get().indexOf("\n</r>"), 0);
		type(fEditor, "\n");
		// A line opened inside the element gets one tab more than <a>.
		assertEquals("<r>\n\t<a x=\"1\"\n\t   y=\"2\">\n\t\t|\n</r>", caret(document));
		type(fEditor, "</");
		// Typing "</" outdents the line to the element's own indent.
		assertEquals("<r>\n\t<a x=\"1\"\n\t   y=\"2\">\n\t</|\n</r>", caret(document));
	}

	@Test
	public void enterBeforeTheSlashOfAnEmptyTagKeepsIt() throws Exception {
		IDocument document = open("<r>\n\t<a x=\"1\"|/>\n</r>");
		type(fEditor, "\n");
		// The '/' of the empty tag moves intact to the continuation line, with the caret before
		// it.
		assertEquals("<r>\n\t<a x=\"1\"\n\t   |/>\n</r>", caret(document));
	}
}
