package com.rallemex.tests.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rallemex.tests.Workbench;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.After;
import org.junit.Test;

/**
 * Saving an .xml file in the XML editor lists its TODO comments as tasks, and removing the
 * comment removes the task.
 */
public class TaskMarkerTest {

	@After
	public void tearDown() {
		Workbench.closeAll();
	}

	/**
	 * The query returns only task markers on the file itself, with no subtypes. The CoreException
	 * is rethrown unchecked so this can be called inside waitFor lambdas.
	 */
	private static IMarker[] tasks(IFile file) {
		try {
			return file.findMarkers(IMarker.TASK, false, IResource.DEPTH_ZERO);
		} catch (CoreException e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void savedTodoCommentIsATaskUntilRemoved() throws Exception {
		IFile file = Workbench.createFile("tasks.xml", "<r>\n\t<a/>\n</r>");
		ITextEditor editor = Workbench.open(file);
		IDocument document = editor.getDocumentProvider().getDocument(editor.getEditorInput());
		document.replace(9, 0, "\n\t<!-- TODO check this -->");
		editor.doSave(null);
		assertTrue(Workbench.waitFor(() -> tasks(file).length == 1));
		IMarker task = tasks(file)[0];
		assertEquals("TODO check this", task.getAttribute(IMarker.MESSAGE));
		assertEquals(3, task.getAttribute(IMarker.LINE_NUMBER, -1));
		// Deletes exactly the 26 characters inserted at offset 9, restoring the original text.
		document.replace(9, 26, "");
		editor.doSave(null);
		assertTrue(Workbench.waitFor(() -> tasks(file).length == 0));
	}
}
