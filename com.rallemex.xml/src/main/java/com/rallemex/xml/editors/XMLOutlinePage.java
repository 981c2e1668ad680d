/*
 * Shows the editor's XML model as a tree in the outline view, with toolbar toggles for attribute
 * display and for hiding four node kinds. createControl restores both settings from the plugin
 * preference store, sets the model as input and registers for model changes, and the toolbar
 * actions write changes back to the store. A model change only raises a flag, which a later
 * reconcile call turns into one asynchronous refresh. Hidden kinds are kept in a bitmask with one
 * bit per node type, shared by the page and its filter.
 */
package com.rallemex.xml.editors;

import com.rallemex.ui.text.IReconcilingParticipant;
import com.rallemex.widget.UIUtils;
import com.rallemex.xml.IModelChangedListener;
import com.rallemex.xml.ModelChangedEvent;
import com.rallemex.xml.XMLModel;
import com.rallemex.xml.XMLNode;
import com.rallemex.xml.internal.XMLImages;
import com.rallemex.xml.internal.XMLPlugin;
import com.rallemex.xml.preferences.XPMessages;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.views.contentoutline.ContentOutlinePage;

public class XMLOutlinePage extends ContentOutlinePage implements IModelChangedListener, IReconcilingParticipant {

	private static final String P_SHOW_ATTR = "l.attr"; //$NON-NLS-1$

	/**
	 * Preference key for the int mask of hidden node types; when bit 1<<type is set, that type is
	 * hidden.
	 */
	private static final String P_FILTER_FLAGS = "l.filters"; //$NON-NLS-1$

	/**
	 * Toolbar toggle for one node type. run passes the checked state to updateFilter, so a checked
	 * action sets the type's bit and hides those nodes.
	 */
	private static final class FilterAction extends Action {
		private final XMLOutlinePage outlinePage;
		private int fNodeType;

		public FilterAction(XMLOutlinePage page, int nodeType, String label, ImageDescriptor image) {
			super(label, image);
			this.outlinePage = page;
			fNodeType = nodeType;
			this.setText(label);
			this.setDescription(label);
		}

		public void run() {
			outlinePage.updateFilter(fNodeType, isChecked());
		}
	}

	// Show Attribute Action

	private static final class ShowAttributeAction extends Action {
		private final XMLOutlinePage outlinePage;

		public ShowAttributeAction(XMLOutlinePage page) {
			this.outlinePage = page;
			setText(XPMessages.Outline_ShowAttr_label);
			setToolTipText(XPMessages.Outline_ShowAttr_label);
			setDescription(XPMessages.Outline_ShowAttr_label);
			setImageDescriptor(XMLImages.DESC_OBJS_ATTR);
		}

		/**
		 * Stores the new state first, then updates the label provider and refreshes the labels;
		 * that second step is skipped if createControl has not built the provider yet.
		 */
		public void run() {
			boolean showAttribute = isChecked();
			XMLPlugin.getDefault().getPreferenceStore().setValue(P_SHOW_ATTR, showAttribute);
			if (outlinePage.fLabelProvider != null) {
				outlinePage.fLabelProvider.setShowAttribute(showAttribute);
				outlinePage.getTreeViewer().refresh(true);
			}
		}
	}

	/**
	 * Hides any XMLNode whose type bit is set in flags, and lets every other object through. With
	 * flags 8, a node of type 3 is hidden because 8 & 1<<3 is nonzero, while a node of type 2 is
	 * shown.
	 */
	private static final class XMLFilter extends ViewerFilter {
		private int flags;

		public boolean select(Viewer viewer, Object parentNode, Object node) {
			if (node instanceof XMLNode) {
				XMLNode xmlNode = (XMLNode) node;
				int type = xmlNode.getNodeType();
				return (flags & (1<<type)) == 0;
			}
			return true;
		}

		/**
		 * Only stores the mask; the caller must refresh the viewer for the change to show, as
		 * updateFilter does.
		 */
		public void setFlags(int flags) {
			this.flags = flags;
		}
	}

	private XMLModel fModel;
	/**
	 * Raised by modelChanged and cleared by reconcile, so several model events between two
	 * reconcile calls produce a single refresh.
	 */
	private boolean fChanged;
	private XMLEditor fEditor;
	private int flags;
	private XMLFilter fViewFilter;

	private XMLLabelProvider fLabelProvider;

	public XMLOutlinePage(XMLEditor editor) {
		fEditor = editor;
	}

	/**
	 * Unregisters from the model first, so later model events no longer reach this page.
	 */
	public void dispose() {
		if (fModel != null) {
			fModel.removeModelChangedListener(this);
			fModel = null;
		}
		super.dispose();
	}

	/**
	 * The viewer exists only after super.createControl. The label provider must exist before its
	 * attribute setting is applied, and the filter is added before setInput so the first fill is
	 * already filtered. Each filter action starts checked if its bit is set in the stored mask.
	 */
	public void createControl(Composite parent) {
		super.createControl(parent);
		IPreferenceStore store = XMLPlugin.getDefault().getPreferenceStore();
		boolean showAttribute = store.getBoolean(P_SHOW_ATTR);
		this.flags = store.getInt(P_FILTER_FLAGS);

		TreeViewer viewer = getTreeViewer();

		viewer.setLabelProvider(createLabelProvider());
		viewer.setContentProvider(createContentProvider());
		if (fLabelProvider != null)	
			fLabelProvider.setShowAttribute(showAttribute);

		if (flags != 0) {
			fViewFilter = new XMLFilter();
			fViewFilter.setFlags(flags);
			viewer.addFilter(fViewFilter);
		}

		fModel = fEditor.getModel();

		if (fModel != null) {
			viewer.setInput(fModel);
			fModel.addModelChangedListener(this);
		}

		IToolBarManager mgr = getSite().getActionBars().getToolBarManager();
		IAction action;

		action = new ShowAttributeAction(this);
		action.setChecked(showAttribute);
		mgr.add(action);
		mgr.add(new Separator());
		action = new FilterAction(this, XMLNode.COMMENT_NODE, XPMessages.Outline_ShowComment_label, XMLImages.DESC_OBJS_COMMENT);
		action.setChecked((flags & 1<<XMLNode.COMMENT_NODE) != 0);
		mgr.add(action);
		action = new FilterAction(this, XMLNode.CDATA_NODE, XPMessages.Outline_ShowCDATA_label, XMLImages.DESC_OBJS_CDATA);
		action.setChecked((flags & 1<<XMLNode.CDATA_NODE) != 0);
		mgr.add(action);
		action = new FilterAction(this, XMLNode.DOCUMENT_TYPE_NODE, XPMessages.Outline_ShowDocType_label, XMLImages.DESC_OBJS_DOCTYPE);
		action.setChecked((flags & 1<<XMLNode.DOCUMENT_TYPE_NODE) != 0);
		mgr.add(action);
		action = new FilterAction(this, XMLNode.PROCESSING_INSTRUCTION_NODE, XPMessages.Outline_ShowPI_label, XMLImages.DESC_OBJS_PROC_INSTR);
		action.setChecked((flags & 1<<XMLNode.PROCESSING_INSTRUCTION_NODE) != 0);
		mgr.add(action);
	}

	protected ITreeContentProvider createContentProvider() {
		return new XMLContentProvider();
	}

	/**
	 * Built from the editor's model on the first call and reused afterwards, so
	 * ShowAttributeAction changes the same instance the viewer uses.
	 */
	protected ILabelProvider createLabelProvider() {
		if (fLabelProvider == null)
			fLabelProvider = new XMLLabelProvider(fEditor.getModel());
		return fLabelProvider;
	}

	public void modelChanged(ModelChangedEvent event) {
		// ignore events whose source is the ModelChangedEvent class itself
		if (event.getSource() == ModelChangedEvent.class)
			return;

		if (!fChanged) {
			synchronized (this) {
				fChanged = true;
			}
		}
	}
	
	/**
	 * Does nothing unless a change was flagged. The flag is cleared before the refresh is
	 * scheduled; if a newer change sets it again, the checks here and in the runnable skip this
	 * pass and leave the refresh to the next reconcile. The refresh runs through asyncExec on the
	 * tree's display and is skipped once dispose has released the model.
	 */
	public void reconcile() {
		if (!fChanged) { return; }
		synchronized (this) {
			fChanged = false;
		}
		TreeViewer viewer = getTreeViewer();
		if (viewer == null) { return; }
		Tree tree = viewer.getTree();
		if (!UIUtils.okToUse(tree))	{ return; }
		Display disp = tree.getDisplay();
		if (fChanged || disp == null) { return; }
		disp.asyncExec(new Runnable() {
			public void run() {
				if (fModel == null)	{ return; }
				TreeViewer viewer = getTreeViewer();
				if (fChanged || viewer == null)	{ return; }
				viewer.refresh(fModel);
			}
		});
	}

	/**
	 * Applies the incoming selection only when the tree's current selection is empty or lacks at
	 * least one of its elements, so a selection already shown is not set again.
	 */
	public void setSelection(ISelection selection) {
		TreeViewer viewer = getTreeViewer();
		if (viewer != null) {
			boolean setit = true;
		    IStructuredSelection structuredSelection = (IStructuredSelection)viewer.getSelection();
		    if (!structuredSelection.isEmpty()) {
		  		setit = !structuredSelection.toList().containsAll(((IStructuredSelection)selection).toList());
		    }
		    if (setit) {
				viewer.setSelection(selection);
		    }
		}
	}

	/**
	 * Sets or clears the bit for type and, only if the mask changed, stores it and updates the
	 * viewer. For example, flags 0 and updateFilter(3, true) give 8 and add a new filter;
	 * updateFilter(3, false) then brings flags back to 0 and removes it. addFilter and
	 * removeFilter refresh the viewer themselves, so an explicit refresh is needed only when an
	 * existing filter's mask changes.
	 */
	protected void updateFilter(int type, boolean on) {
		int newflags;
		if (on)
			newflags = (flags | 1<<type);
		else
			newflags = (flags & ~(1<<type));
		if (newflags != flags) {
			flags = newflags;
			XMLPlugin.getDefault().getPreferenceStore().setValue(P_FILTER_FLAGS, flags);
	
			TreeViewer viewer = getTreeViewer();		
			if (flags == 0 ) {
				if (fViewFilter != null) {
					viewer.removeFilter(fViewFilter);
					fViewFilter = null;
				}
			}
			else {
				if (fViewFilter == null) {
					fViewFilter = new XMLFilter();
					fViewFilter.setFlags(flags);
					viewer.addFilter(fViewFilter);
				}
				else {
					fViewFilter.setFlags(flags);
					viewer.refresh();
				}
			}	
		}
	}
}
