/*
 * Rewires the shared action bars each time an editor becomes active. A PlainTextEditor's folding
 * action group is contributed and refreshed. Four global action ids are then pointed at the
 * editor's actions with the matching ids. Passing null, as dispose does, routes every handler
 * through getAction with a null editor, which in BasicTextEditorActionContributor returns null and
 * so clears them.
 */
package com.rallemex.xml.editors;

import com.rallemex.ui.actions.FoldingActionGroup;
import com.rallemex.ui.editors.PlainTextEditor;

import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.texteditor.BasicTextEditorActionContributor;
import org.eclipse.ui.texteditor.ITextEditor;

public class XMLEditorActionContributor extends
		BasicTextEditorActionContributor {

	public void setActiveEditor(IEditorPart part) {
		super.setActiveEditor(part);

		// textEditor stays null for parts that are not text editors, so the global handlers below
		// are cleared for such parts.
		ITextEditor textEditor = null;
		if (part instanceof ITextEditor) {
			textEditor = (ITextEditor) part;
		}

		IActionBars actionBars = getActionBars();

		if (part instanceof PlainTextEditor) {
			FoldingActionGroup foldingActionGroup = ((PlainTextEditor) part)
					.getFoldingActionGroup();
			if (foldingActionGroup != null) {
				// The bars are filled first and then updated, so the folding actions' enabled
				// state reflects the new editor.
				foldingActionGroup.fillActionBars(actionBars);
				foldingActionGroup.updateActionBars();
			}
		}

		actionBars.setGlobalActionHandler("com.rallemex.ui.actions.Format",
				getAction(textEditor, "com.rallemex.ui.edit.text.format"));
		actionBars.setGlobalActionHandler("com.rallemex.ui.actions.ShiftRight",
				getAction(textEditor, "ShiftRight"));
		actionBars.setGlobalActionHandler("com.rallemex.ui.actions.ShiftLeft",
				getAction(textEditor, "ShiftLeft"));
		actionBars.setGlobalActionHandler("com.rallemex.ui.actions.ToggleComment",
				getAction(textEditor, "ToggleComment_"));
	}

	public void dispose() {
		// Detaching from the editor first resets the global handlers to null before the superclass
		// releases its resources.
		setActiveEditor(null);
		super.dispose();
	}
}
