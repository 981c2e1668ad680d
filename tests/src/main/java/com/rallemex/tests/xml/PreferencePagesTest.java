/*
 * Drives the XML plug-in's editor and syntax-colouring preference pages through their SWT controls
 * and checks that the values reach both the plug-in's preference store and an open XML editor.
 * Each test opens an editor on TEXT and then opens a preference dialog. The dialog is either
 * non-blocking through open, or blocking from the editor's context menu, in which case a runnable
 * queued on the display drives it. Controls are found by walking the widget tree and changed with
 * hand-sent selection events, and the default button applies the changes. tearDown closes leftover
 * dialogs and editors and resets the three keys the tests change.
 */
package com.rallemex.tests.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rallemex.tests.Workbench;
import com.rallemex.xml.internal.XMLPlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;
import org.junit.After;
import org.junit.Test;

/**
 * The XML editor and syntax colouring preference pages, opened from the editor's context menu
 * and from Window > Preferences, driven through their controls.
 */
public class PreferencePagesTest {

	/**
	 * Offset 1 is the tag name r of the first line, which the colouring test reads from the
	 * editor's widget.
	 */
	private static final String TEXT = "<r>\n<a>\n</a>\n</r>\n";

	@After
	public void tearDown() {
		// The shell list is queried again after each close, so every open preference dialog is
		// closed, including one left open by a failed test.
		for (Shell shell = dialogShell(); shell != null; shell = dialogShell())
			shell.close();
		Workbench.closeAll();
		IPreferenceStore store = XMLPlugin.getDefault().getPreferenceStore();
		// Resetting these keys keeps a changed delay, folding or bold setting from carrying into
		// the next test.
		for (String key : new String[] { "xmlDelay", "xml_folding", "xml_tags_bold" })
			store.setToDefault(key);
	}

	/**
	 * Finds the dialog through shell data, because a JFace window stores itself as its shell's
	 * data.
	 */
	private static Shell dialogShell() {
		for (Shell shell : Display.getCurrent().getShells())
			if (shell.getData() instanceof PreferenceDialog)
				return shell;
		return null;
	}

	/**
	 * Walks the tree depth-first, adding a control before its children, so get(0) is the first
	 * match in that order.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Control> List<T> find(Control control, Class<T> type, List<T> found) {
		if (type.isInstance(control))
			found.add((T) control);
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
				find(child, type, found);
		return found;
	}

	/**
	 * The label must match exactly, including its mnemonic ampersand, as in "Enable &folding"; if
	 * nothing matches, the test fails with that label.
	 */
	private static Button button(Control parent, String label) {
		for (Button button : find(parent, Button.class, new ArrayList<>()))
			if (label.equals(button.getText()))
				return button;
		throw new AssertionError(label);
	}

	/**
	 * setSelection fires no listeners, so the selection event is sent by hand for the page to see
	 * the change.
	 */
	private static void click(Button button, boolean selection) {
		button.setSelection(selection);
		button.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * With blocking turned off, open returns at once and the test drives the dialog itself.
	 */
	private static PreferenceDialog open(String pageId) {
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(Workbench.page().getWorkbenchWindow().getShell(),
				pageId, null, null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	/**
	 * Pending events are processed after pressing the default button so the store and editor have
	 * reacted before the asserts.
	 */
	private static void ok(PreferenceDialog dialog) {
		dialog.getShell().getDefaultButton().notifyListeners(SWT.Selection, new Event());
		Workbench.processEvents();
	}

	@Test
	public void editorPageFromContextMenuRefusesBadDelayStoresRestoresAndEditorFollows() throws Exception {
		ITextEditor editor = Workbench.open(Workbench.createFile("prefs.xml", TEXT));
		ProjectionViewer viewer = (ProjectionViewer) Workbench.viewer(editor);
		IPreferenceStore store = XMLPlugin.getDefault().getPreferenceStore();
		List<String> seen = new ArrayList<>();
		// the context menu's Preferences... blocks in the dialog; the page is driven from inside it
		Display.getCurrent().asyncExec(new Runnable() {
			public void run() {
				Shell shell = dialogShell();
				if (shell == null) {
					// The dialog is not open yet, so this runnable is queued again to retry after
					// later events.
					Display.getCurrent().asyncExec(this);
					return;
				}
				try {
					PreferencePage page = (PreferencePage) ((PreferenceDialog) shell.getData()).getSelectedPage();
					Text delay = find(page.getControl(), Text.class, new ArrayList<>()).get(0);
					delay.setText("x");
					seen.add(page.isValid() + " " + page.getErrorMessage());
					delay.setText("300");
					seen.add(page.isValid() + "");
					click(button(page.getControl(), "Enable &folding"), false);
					shell.getDefaultButton().notifyListeners(SWT.Selection, new Event());
				} finally {
					// Closing in finally lets the blocking run call below return even when a
					// lookup or cast here throws.
					if (!shell.isDisposed())
						shell.close();
				}
			}
		});
		// This call blocks until the dialog closes, so the runnable has filled seen before the
		// asserts.
		editor.getAction(ITextEditorActionConstants.CONTEXT_PREFERENCES).run();
		assertEquals("[false 'x' is not a number., true]", seen.toString());
		assertEquals(300, store.getInt("xmlDelay"));
		assertFalse(viewer.isProjectionMode());

		PreferenceDialog dialog = open("com.rallemex.xml.pref.editor");
		Control page = ((IPreferencePage) dialog.getSelectedPage()).getControl();
		// Restore Defaults only refills the field, with 200; the store changes when ok presses the
		// default button.
		button(dialog.getShell(), JFaceResources.getString("defaults")).notifyListeners(SWT.Selection, new Event());
		assertEquals("200", find(page, Text.class, new ArrayList<>()).get(0).getText());
		ok(dialog);
		assertEquals(200, store.getInt("xmlDelay"));
		assertTrue(viewer.isProjectionMode());
	}

	@Test
	public void colouringPageRestylesPreviewAndEditorAndRestoresDefaults() throws Exception {
		ITextEditor editor = Workbench.open(Workbench.createFile("prefs.xml", TEXT));
		StyledText text = Workbench.viewer(editor).getTextWidget();
		PreferenceDialog dialog = open("com.rallemex.xml.pref.color");
		Control page = ((IPreferencePage) dialog.getSelectedPage()).getControl();
		Tree tree = find(page, Tree.class, new ArrayList<>()).get(0);
		// This is the first child of the first root item.
		TreeItem tags = tree.getItem(0).getItem(0);
		assertEquals("Tags", tags.getText());
		tree.setSelection(tags);
		tree.notifyListeners(SWT.Selection, new Event());
		click(button(page, "&Bold"), true);
		StyledText preview = find(page, StyledText.class, new ArrayList<>()).get(0);
		// Adding 1 moves the offset past the bracket onto the tag name.
		int tag = preview.getText().indexOf("<catalog>") + 1;
		assertEquals(SWT.BOLD, preview.getStyleRangeAtOffset(tag).fontStyle & SWT.BOLD);
		// The editor stays unbold until the dialog's changes are applied.
		assertEquals(0, text.getStyleRangeAtOffset(1).fontStyle & SWT.BOLD);
		ok(dialog);
		assertTrue(XMLPlugin.getDefault().getPreferenceStore().getBoolean("xml_tags_bold"));
		// The editor restyles after the store changes, so the test polls instead of asserting at
		// once.
		assertTrue(Workbench.waitFor(() -> (text.getStyleRangeAtOffset(1).fontStyle & SWT.BOLD) != 0));

		dialog = open("com.rallemex.xml.pref.color");
		button(dialog.getShell(), JFaceResources.getString("defaults")).notifyListeners(SWT.Selection, new Event());
		ok(dialog);
		assertFalse(XMLPlugin.getDefault().getPreferenceStore().getBoolean("xml_tags_bold"));
		assertTrue(Workbench.waitFor(() -> (text.getStyleRangeAtOffset(1).fontStyle & SWT.BOLD) == 0));
	}
}
