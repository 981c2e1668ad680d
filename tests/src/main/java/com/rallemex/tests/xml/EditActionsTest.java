/*
 * Drives editing commands of an XML editor opened on a fresh workspace file and checks the
 * document text after each one. open must run first, because it sets fEditor, which execute and
 * the action lookups use; tearDown closes the editors so each test starts from a new file.
 */
package com.rallemex.tests.xml;

import static org.junit.Assert.assertEquals;

import com.rallemex.tests.Workbench;

import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;
import org.junit.After;
import org.junit.Test;

/**
 * The XML editor's Rename in File quick assist (Ctrl+2 R), Toggle Comment (Ctrl+/), Shift Right
 * and Shift Left.
 */
public class EditActionsTest {

	private static final String TEXT = "<r>\n\t<item>x</item>\n\t<b/>\n</r>";

	private ITextEditor fEditor;

	@After
	public void tearDown() {
		Workbench.closeAll();
	}

	private IDocument open() throws Exception {
		fEditor = Workbench.open(Workbench.createFile("actions.xml", TEXT));
		return fEditor.getDocumentProvider().getDocument(fEditor.getEditorInput());
	}

	/**
	 * Events are processed after the command so the editor's asynchronous updates reach the
	 * document before the assertions read it.
	 */
	private void execute(String command) throws Exception {
		fEditor.getSite().getService(IHandlerService.class).executeCommand(command, null);
		Workbench.processEvents();
	}

	@Test
	public void renameInFileEditsStartAndEndTagTogether() throws Exception {
		IDocument document = open();
		// Offset 12 + 4 = 16 puts the caret between "</it" and "em>", so the typed X must land at
		// the same spot in both tag names.
		fEditor.selectAndReveal(TEXT.indexOf("</item>") + 4, 0);
		execute("com.rallemex.ui.correction.renameInFile.assist");
		AutoEditTest.type(fEditor, "X");
		assertEquals("<r>\n\t<itXem>x</itXem>\n\t<b/>\n</r>", document.get());
	}

	@Test
	public void toggleCommentWrapsAndUnwrapsSelectedLines() throws Exception {
		IDocument document = open();
		// Offsets 6 to 21 start inside the item line and end inside the b line, yet the comment
		// wraps both lines whole, from line start to line end.
		fEditor.selectAndReveal(6, 16);
		execute("com.rallemex.ui.edit.text.toggleComment");
		assertEquals("<r>\n<!--\t<item>x</item>\n\t<b/>-->\n</r>", document.get());
		execute("com.rallemex.ui.edit.text.toggleComment");
		assertEquals(TEXT, document.get());
	}

	@Test
	public void shiftRightAndLeftIndentSelectedLines() throws Exception {
		IDocument document = open();
		fEditor.selectAndReveal(6, 16);
		fEditor.getAction(ITextEditorActionConstants.SHIFT_RIGHT).run();
		assertEquals("<r>\n\t\t<item>x</item>\n\t\t<b/>\n</r>", document.get());
		fEditor.getAction(ITextEditorActionConstants.SHIFT_LEFT).run();
		// The first shift left removes the tab that was just added, and the second removes each
		// line's own tab.
		fEditor.getAction(ITextEditorActionConstants.SHIFT_LEFT).run();
		assertEquals("<r>\n<item>x</item>\n<b/>\n</r>", document.get());
	}
}
