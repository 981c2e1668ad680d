/*
 * Text editor for XML that owns one XMLModel for its lifetime. The model is created in the
 * constructor and given the project and path on every input change. It is reconciled against the
 * annotation model and disposed with the editor. The model also backs tag-name corrections,
 * folding and the outline page. Selection is synced both ways: the caret or selection is mapped to
 * a model node and selected in the outline. An outline selection is mapped back to the node's
 * region, highlighted, and revealed and selected when another part is active. Editor settings come
 * from the plugin's combined preference store, while folding uses the EDITOR_FOLDING_XML key of
 * the plain store.
 */
package com.rallemex.xml.editors;

import com.rallemex.ui.actions.FoldingActionGroup;
import com.rallemex.ui.editors.PlainTextEditor;
import com.rallemex.ui.text.IFoldingSupport;
import com.rallemex.ui.text.IProblemRequestor;
import com.rallemex.ui.text.TextTools;
import com.rallemex.xml.INodeRegion;
import com.rallemex.xml.XMLModel;
import com.rallemex.xml.XMLNode;
import com.rallemex.xml.XMLUtils;
import com.rallemex.xml.internal.XMLPlugin;
import com.rallemex.xml.internal.text.XMLFoldingSupport;
import com.rallemex.xml.internal.text.correction.TagNameAssistProposal;
import com.rallemex.xml.preferences.XMLPreferenceNames;
import com.rallemex.xml.text.XMLPartitions;
import com.rallemex.xml.text.XMLSourceViewerConfiguration;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.ITextViewerExtension5;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

public class XMLEditor extends PlainTextEditor {

	/**
	 * Set in the constructor and null after dispose, which is why the getNode methods check it
	 * first.
	 */
	private XMLModel fModel;

	public XMLModel getModel() {
		return fModel;
	}

	public XMLEditor() {
		super();
		// Because this runs in the constructor, an overriding createModel executes before the
		// subclass's own field initializers.
		fModel = createModel();
	}

	public void dispose() {
		if (fModel != null) {
			fModel.dispose();
			// Cleared so that node lookups arriving after disposal return null instead of using a
			// disposed model.
			fModel = null;
		}
		super.dispose();
	}

	public void reconcile() {
		super.reconcile();
		IDocumentProvider docProvider = getDocumentProvider();
		IAnnotationModel annotationModel = docProvider
				.getAnnotationModel(getEditorInput());
		// The model is reconciled only when the annotation model can also receive problems;
		// otherwise only the superclass reconcile runs.
		if (annotationModel instanceof IProblemRequestor) {
			fModel.reconcile((IProblemRequestor) annotationModel);
		}
	}

	public ICompletionProposal findCorrection(String correctionId) {
		if (TagNameAssistProposal.ASSIST_ID.equals(correctionId)) {
			return new TagNameAssistProposal(getModel());
		}
		return super.findCorrection(correctionId);
	}

	protected void doSetInput(IEditorInput input) throws CoreException {
		super.doSetInput(input);
		if (input instanceof IFileEditorInput) {
			final IFileEditorInput fileEditorInput = (IFileEditorInput) input;
			// The project is set only for workspace file inputs; other inputs keep whatever
			// project the model already had, while the path below is updated for every input.
			fModel.setProject(fileEditorInput.getFile().getProject());
		}
		fModel.setPath(getPath());
	}

	protected XMLModel createModel() {
		return new XMLModel();
	}

	protected void initializeEditor() {
		super.initializeEditor();

		IPreferenceStore store = XMLPlugin.getDefault()
				.getCombinedPreferenceStore();
		// The store is set before the configuration is built so that both use the same combined
		// store.
		setPreferenceStore(store);
		setSourceViewerConfiguration(createSourceViewerConfiguration(store));
	}

	protected String[] collectContextMenuPreferencePages() {
		String[] otherPages = super.collectContextMenuPreferencePages();
		// The two XML pages are put first and the inherited ones follow; for example, 3 inherited
		// pages give a 5-entry array with the inherited ones at indices 2 to 4.
		String[] pages = new String[otherPages.length + 2];
		pages[0] = "com.rallemex.xml.pref.editor"; //$NON-NLS-1$
		pages[1] = "com.rallemex.xml.pref.color"; //$NON-NLS-1$
		System.arraycopy(otherPages, 0, pages, 2, otherPages.length);
		return pages;
	}

	protected IContentOutlinePage createContentOutlinePage() {
		return new XMLOutlinePage(this);
	}

	protected SourceViewerConfiguration createSourceViewerConfiguration(
			IPreferenceStore store) {
		return new XMLSourceViewerConfiguration(this, getTextTools()
				.getColorManager(), store, getDocumentPartitioning());
	}

	protected String getDocumentPartitioning() {
		return XMLPartitions.XML_PARTITIONING;
	}

	public TextTools getTextTools() {
		return XMLPlugin.getDefault().getTextTools();
	}

	/**
	 * Reads the same EDITOR_FOLDING_XML key that the folding action group is bound to below.
	 */
	protected boolean isFoldingEnabled() {
		IPreferenceStore store = XMLPlugin.getDefault().getPreferenceStore();
		return store.getBoolean(XMLPreferenceNames.EDITOR_FOLDING_XML);
	}

	protected FoldingActionGroup createFoldingActions() {
		FoldingActionGroup group = new FoldingActionGroup(this,
				getSourceViewer());
		// Binds the folding actions to the same plain store and key that isFoldingEnabled reads,
		// so the toggle and the check agree.
		group.setPreferenceStore(XMLPlugin.getDefault().getPreferenceStore());
		group.setFoldingKey(XMLPreferenceNames.EDITOR_FOLDING_XML);
		return group;
	}

	protected IFoldingSupport createFoldingSupport() {
		return new XMLFoldingSupport(getModel());
	}

	/**
	 * Finds the node under the caret or selection in model coordinates. With ITextViewerExtension5
	 * the widget caret is translated through widgetOffset2ModelOffset. Otherwise the visible
	 * region's offset is added; for example, a region starting at 100 and a widget caret of 5 give
	 * a model caret of 105. A selected range whose offset and length are both not -1 then
	 * overrides the start and length.
	 */
	protected XMLNode getNode() {
		if (fModel == null) {
			return null;
		}
		ISourceViewer sourceViewer = getSourceViewer();
		if (sourceViewer == null) {
			return null;
		}
		StyledText styledText = sourceViewer.getTextWidget();
		if (styledText == null) {
			return null;
		}
		int widgetCaret = 0;
		int modelCaret = 0;
		if (sourceViewer instanceof ITextViewerExtension5) {
			ITextViewerExtension5 extension = (ITextViewerExtension5) sourceViewer;
			modelCaret = extension.widgetOffset2ModelOffset(styledText
					.getCaretOffset());
		} else {
			int offset = sourceViewer.getVisibleRegion().getOffset();
			widgetCaret = styledText.getCaretOffset();
			modelCaret = offset + widgetCaret;
		}
		int start = modelCaret;
		int length = 0;

		Point range = sourceViewer.getSelectedRange();
		if (range != null) {
			if (range.x != -1 && range.y != -1) {
				start = range.x;
				length = range.y;
			}
		}

		return getNode(start, length, modelCaret);
	}

	/**
	 * Resolves a node from a selection. If the selection is non-empty, the node at its start is
	 * returned in two cases. The first is a non-element whose region's contains(end) yields 0. The
	 * second is any non-document node whose region exactly equals the selection. Otherwise the
	 * node at the caret is used. An empty selection always looks up the caret.
	 */
	protected XMLNode getNode(int selectionOffset, int selectionLength,
			int caretOffset) {
		if (fModel == null) {
			return null;
		}
		XMLNode node = null;
		if (selectionLength > 0) {
			node = XMLUtils.findNode(fModel, selectionOffset, null);
			if (node != null && node.getNodeType() != XMLNode.DOCUMENT_NODE) {
				INodeRegion region = node.getRegion();
				if (node.getNodeType() != XMLNode.ELEMENT_NODE && region.contains(selectionOffset + selectionLength) == 0) {
					return node;
				} else if (region.getStart() == selectionOffset
						&& region.getLength() == selectionLength) {
					return node;
				}
			}
			// When the caret equals the selection start, the node found by the first lookup is
			// kept even though it did not match, and that can include the document node.
			if (selectionOffset != caretOffset) {
				node = XMLUtils.findNode(fModel, caretOffset, null);
			}
		} else {
			node = XMLUtils.findNode(fModel, caretOffset, null);
		}

		return node;
	}

	protected void onSourceSelectionChanged(SelectionChangedEvent event) {
		// Without an outline page there is nothing to sync.
		if (fContentOutlinePage == null) {
			return;
		}
		XMLNode node = getNode();
		// A missing node clears the outline selection instead of leaving the old one.
		ISelection selection = node == null ? StructuredSelection.EMPTY
				: new StructuredSelection(node);
		fContentOutlinePage.setSelection(selection);
	}

	protected void onOutlineSelectionChanged(SelectionChangedEvent event) {
		ISourceViewer sourceViewer = getSourceViewer();
		StyledText styledText = null;
		if (sourceViewer != null) {
			styledText = sourceViewer.getTextWidget();
		}
		if (styledText == null) {
			return;
		}
		ISelection selection = event.getSelection();
		if (selection instanceof IStructuredSelection) {
			IStructuredSelection structuredSelection = (IStructuredSelection) selection;
			int[] range = getRegion(structuredSelection.getFirstElement());
			if (range == null || range.length < 2) {
				return;
			}

			int start = range[0];
			int length = range[1];
			if (start < 0 || length < 0) {
				return;
			}

			// getRegion here returns two entries, so nameLength is 0 unless a subclass adds a
			// third. The source selection then becomes a bare caret at start.
			int nameLength = range.length > 2 ? range[2] : 0;
			IWorkbenchPartSite site = getSite();
			IWorkbenchWindow window = site.getWorkbenchWindow();
			IPartService service = window.getPartService();
			IWorkbenchPart part = service.getActivePart();
			// When this editor is the active part, only the highlight range changes. The caret and
			// view are moved, and a navigation-history entry is recorded, only when another part
			// such as the outline is active.
			boolean fireSourceSelectionChanged = !(part != null && part
					.equals(this));

			setHighlightRange(start, length, false);
			if (fireSourceSelectionChanged) {
				try {
					// Redraw is suspended so the reveal and the selection repaint once. The
					// finally block restores redraw even if either call throws.
					styledText.setRedraw(false);
					sourceViewer.revealRange(start, nameLength);
					sourceViewer.setSelectedRange(start, nameLength);
				} finally {
					styledText.setRedraw(true);
				}

				markInNavigationHistory();
			}
		}
	}

	protected int[] getRegion(Object selectedObject) {
		if (selectedObject instanceof XMLNode) {
			XMLNode node = (XMLNode) selectedObject;
			if (XMLNode.ATTRIBUTE_NODE == node.getNodeType()) {
				// An attribute maps to its owning element's region.
				node = node.getParent();
			}
			// The document node yields null, so selecting the root in the outline leaves the
			// source untouched.
			if (XMLNode.DOCUMENT_NODE != node.getNodeType()) {
				INodeRegion region = node.getRegion();
				if (region != null) {
					int start = region.getStart();
					int length = region.getLength();
					return new int[] { start, length };
				}
			}
		}
		return null;
	}

	protected void openDeclaration(int offset) {
	}
}
