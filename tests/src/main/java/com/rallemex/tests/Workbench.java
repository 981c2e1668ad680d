/*
 * Static helpers for UI tests that run on the display thread. They cover files in a workspace
 * project named "p", editors opened and closed on the active page, the editor's viewer and
 * configuration, and pumping the SWT event loop. open and closeAll pump events themselves, so
 * asynchronous UI work has run before assertions.
 */
package com.rallemex.tests;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.AbstractTextEditor;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Test helpers: workspace files, editors opened as a user opens them, and the event loop.
 */
public final class Workbench {

	private Workbench() {
	}

	/**
	 * Creates the file or overwrites it with the UTF-8 bytes of content. The project is created on
	 * first use and opened on every call.
	 */
	public static IFile createFile(String name, String content) throws CoreException {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("p"); //$NON-NLS-1$
		if (!project.exists())
			project.create(null);
		project.open(null);
		IFile file = project.getFile(name);
		ByteArrayInputStream in = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
		// force is true and keepHistory is false.
		if (file.exists())
			file.setContents(in, true, false, null);
		else
			file.create(in, true, null);
		return file;
	}

	public static IWorkbenchPage page() {
		// getActiveWorkbenchWindow is null off the UI thread, so this only works on the display
		// thread with a window open.
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	public static ITextEditor open(IFile file) throws PartInitException {
		// The editor is activated, and its pending asynchronous setup runs before it is returned.
		// The cast fails for an editor that is not a text editor.
		IEditorPart editor = IDE.openEditor(page(), file, true);
		processEvents();
		return (ITextEditor) editor;
	}

	public static ISourceViewer viewer(ITextEditor editor) {
		// The viewer is obtained as the editor's ITextOperationTarget adapter and cast to
		// ISourceViewer.
		return (ISourceViewer) editor.getAdapter(org.eclipse.jface.text.ITextOperationTarget.class);
	}

	/** The editor's source viewer configuration, as the editor configured its viewer with it. */
	public static SourceViewerConfiguration configuration(ITextEditor editor) throws ReflectiveOperationException {
		// getSourceViewerConfiguration is protected in AbstractTextEditor, so it is reached by
		// reflection.
		Method m = AbstractTextEditor.class.getDeclaredMethod("getSourceViewerConfiguration"); //$NON-NLS-1$
		m.setAccessible(true);
		return (SourceViewerConfiguration) m.invoke(editor);
	}

	public static void closeAll() {
		// false means no save prompt: dirty editors close and their changes are discarded.
		page().closeAllEditors(false);
		processEvents();
	}

	public static void processEvents() {
		Display display = Display.getCurrent();
		// readAndDispatch returns false once the queue is empty, so this returns without sleeping.
		// Display.getCurrent is null off the UI thread.
		while (display.readAndDispatch()) {
			// run pending UI work
		}
	}

	/** Runs the event loop until the condition holds or 10 seconds have passed; returns the condition. */
	public static boolean waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		Display display = Display.getCurrent();
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			// When nothing is waiting to be dispatched, it sleeps 20 ms instead of spinning.
			if (!display.readAndDispatch())
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					// An interrupt ends the wait and reports false.
					return false;
				}
		}
		// The condition is checked once more, so one that came true right at the deadline still
		// counts.
		return condition.getAsBoolean();
	}
}
