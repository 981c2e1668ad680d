/*
 * Wires three folding actions to a ProjectionViewer and keeps them in step with its projection
 * mode. A projection listener refreshes the check state and enablement whenever projection turns
 * on or off. A preference-store listener toggles projection when the folding key changes to a
 * value that differs from the viewer's mode. The toggle action persists its choice only after both
 * setPreferenceStore and setFoldingKey have been called. When the viewer is not a
 * ProjectionViewer, no action is created and every public method returns early.
 */
package com.rallemex.ui.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.source.projection.IProjectionListener;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.actions.ActionGroup;
import org.eclipse.ui.editors.text.IFoldingCommandIds;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;

/**
 * The folding actions of an editor's projection viewer: Enable Folding, Expand All, Collapse All,
 * bound to the standard folding commands. Enable Folding also sets the boolean folding key of the
 * preference store, and a change of that key switches projection.
 */
public class FoldingActionGroup extends ActionGroup {
	private ProjectionViewer fViewer;
	private IAction fToggle;
	private IAction fExpandAll;
	private IAction fCollapseAll;
	private IPreferenceStore fStore;
	private String fKey;

	/**
	 * Both callbacks only refresh the actions, so the checkbox and the Expand/Collapse enablement
	 * follow the viewer whether the mode changed through the toggle action, the store or other
	 * code.
	 */
	private final IProjectionListener fProjectionListener = new IProjectionListener() {
		public void projectionEnabled() {
			updateActionBars();
		}

		public void projectionDisabled() {
			updateActionBars();
		}
	};

	private final IPropertyChangeListener fStoreListener = event -> {
		// Comparing with isProjectionMode keeps a TOGGLE from running when the viewer already
		// matches the stored value; with fKey null, equals never matches, so the listener does
		// nothing.
		if (event.getProperty().equals(fKey) && fStore.getBoolean(fKey) != fViewer.isProjectionMode())
			fViewer.doOperation(ProjectionViewer.TOGGLE);
	};

	/** Does nothing unless the viewer is a ProjectionViewer. */
	public FoldingActionGroup(ITextEditor editor, ITextViewer viewer) {
		if (!(viewer instanceof ProjectionViewer))
			return;
		fViewer = (ProjectionViewer) viewer;
		fToggle = new Action("&Enable Folding", IAction.AS_CHECK_BOX) { //$NON-NLS-1$
			public void run() {
				boolean enable = !fViewer.isProjectionMode();
				// With no store or key, the viewer is still toggled but nothing is stored.
				if (fStore != null && fKey != null)
					fStore.setValue(fKey, enable);
				// Writing the key above may already have toggled the viewer through
				// fStoreListener, so the mode is compared again; toggling unconditionally would
				// flip projection twice and leave it where it started.
				if (enable != fViewer.isProjectionMode())
					fViewer.doOperation(ProjectionViewer.TOGGLE);
			}
		};
		fToggle.setActionDefinitionId(IFoldingCommandIds.FOLDING_TOGGLE);
		fExpandAll = createAction("E&xpand All", ProjectionViewer.EXPAND_ALL, //$NON-NLS-1$
				IFoldingCommandIds.FOLDING_EXPAND_ALL);
		fCollapseAll = createAction("Co&llapse All", ProjectionViewer.COLLAPSE_ALL, //$NON-NLS-1$
				IFoldingCommandIds.FOLDING_COLLAPSE_ALL);
		fViewer.addProjectionListener(fProjectionListener);
		updateActionBars();
	}

	private IAction createAction(String label, final int operation, String commandId) {
		IAction action = new Action(label) {
			public void run() {
				fViewer.doOperation(operation);
			}
		};
		action.setActionDefinitionId(commandId);
		return action;
	}

	public void setPreferenceStore(IPreferenceStore store) {
		if (fViewer == null)
			return;
		// Detaching from the old store stops a replaced store from toggling this viewer.
		if (fStore != null)
			fStore.removePropertyChangeListener(fStoreListener);
		fStore = store;
		// store must be non-null, since it is dereferenced here.
		fStore.addPropertyChangeListener(fStoreListener);
	}

	public void setFoldingKey(String key) {
		fKey = key;
	}

	/** Sets the actions as the handlers of the folding commands. */
	public void fillActionBars(IActionBars actionBars) {
		if (fViewer == null)
			return;
		actionBars.setGlobalActionHandler(IFoldingCommandIds.FOLDING_TOGGLE, fToggle);
		actionBars.setGlobalActionHandler(IFoldingCommandIds.FOLDING_EXPAND_ALL, fExpandAll);
		actionBars.setGlobalActionHandler(IFoldingCommandIds.FOLDING_COLLAPSE_ALL, fCollapseAll);
	}

	/** Adds a Folding submenu to the rulers group of a ruler context menu. */
	public void fillContextMenu(IMenuManager menu) {
		if (fViewer == null)
			return;
		// The state is refreshed before the menu is built, so the checkbox and enablement are
		// current when the menu shows.
		updateActionBars();
		MenuManager folding = new MenuManager("F&olding"); //$NON-NLS-1$
		folding.add(fToggle);
		folding.add(fExpandAll);
		folding.add(fCollapseAll);
		menu.appendToGroup(ITextEditorActionConstants.GROUP_RULERS, folding);
	}

	public void updateActionBars() {
		if (fViewer == null)
			return;
		// Expand All and Collapse All are enabled only while projection is on, and the checkbox
		// mirrors the same flag.
		boolean enabled = fViewer.isProjectionMode();
		fToggle.setChecked(enabled);
		fExpandAll.setEnabled(enabled);
		fCollapseAll.setEnabled(enabled);
	}

	public void dispose() {
		if (fViewer != null)
			fViewer.removeProjectionListener(fProjectionListener);
		if (fStore != null)
			fStore.removePropertyChangeListener(fStoreListener);
		// Both listeners are removed before super.dispose, so neither the viewer nor the store
		// calls into the group afterwards.
		super.dispose();
	}
}
