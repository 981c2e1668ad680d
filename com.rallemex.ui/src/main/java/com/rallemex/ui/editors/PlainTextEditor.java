/*
 * Builds the language editor on a ProjectionViewer and sets up the pieces around it.
 * initializeEditor installs one ProblemDocumentProvider shared by all instances. doSetInput adds a
 * partitioner from getTextTools when the document lacks one, and createPartControl installs
 * projection, optional folding support and the folding actions. Reconciling runs in two steps:
 * reconcile() on the reconciler thread only raises a flag, and a participant registered in
 * configure later forwards to the outline page if the flag is set. getTextTools,
 * createContentOutlinePage, findCorrection, createFoldingSupport and isFoldingEnabled return null
 * or false in this class, so those features stay off unless overridden.
 */
package com.rallemex.ui.editors;

import com.rallemex.ui.actions.FoldingActionGroup;
import com.rallemex.ui.internal.UIPlugin;
import com.rallemex.ui.text.IConfigurable;
import com.rallemex.ui.text.IFoldingSupport;
import com.rallemex.ui.text.IReconcilingParticipant;
import com.rallemex.ui.text.ReconcilingStrategy;
import com.rallemex.ui.text.TextTools;

import java.io.File;
import java.net.URI;
import java.util.ListResourceBundle;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.commands.ActionHandler;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension3;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposalExtension2;
import org.eclipse.jface.text.reconciler.IReconcilingStrategy;
import org.eclipse.jface.text.reconciler.MonoReconciler;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.jface.text.source.projection.ProjectionSupport;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.IPostSelectionProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPathEditorInput;
import org.eclipse.ui.IURIEditorInput;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.texteditor.AbstractDecoratedTextEditor;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;
import org.eclipse.ui.texteditor.IUpdate;
import org.eclipse.ui.texteditor.TextOperationAction;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

/**
 * Base of the language editors: smart insert, the problem annotation model of
 * ProblemDocumentProvider, the partitioner of getTextTools() under getDocumentPartitioning(),
 * projection folding, an outline page reconciled after the editor, Format / Toggle Comment /
 * Rename in File, and preference changes passed to an IConfigurable viewer configuration.
 */
public class PlainTextEditor extends AbstractDecoratedTextEditor implements IReconcilingParticipant {
	private static final String FORMAT = "com.rallemex.ui.edit.text.format"; //$NON-NLS-1$
	private static final String TOGGLE_COMMENT = "ToggleComment_"; //$NON-NLS-1$
	private static final String RENAME_IN_FILE = "com.rallemex.ui.correction.renameInFile.assist"; //$NON-NLS-1$
	private static final ResourceBundle BUNDLE = new ListResourceBundle() {
		protected Object[][] getContents() {
			return new Object[][] { { "Format.label", "&Format" } }; //$NON-NLS-1$ //$NON-NLS-2$
		}
	};

	/**
	 * Static and created lazily, so every instance of this class and its subclasses uses one
	 * provider instance.
	 */
	private static IDocumentProvider fgDocumentProvider;

	protected IContentOutlinePage fContentOutlinePage;
	private ProjectionSupport fProjectionSupport;
	private IFoldingSupport fFoldingSupport;
	private FoldingActionGroup fFoldingGroup;
	private IAction fRenameAction;
	/**
	 * Volatile so that the write in reconcile() on the reconciler thread is visible to
	 * reconcileOutline without a lock.
	 */
	private volatile boolean fOutlineReconcileRequested;

	/**
	 * Kept in fields so that dispose removes the same listener objects that were added.
	 */
	private final ISelectionChangedListener fSourceListener = event -> onSourceSelectionChanged(event);
	private final ISelectionChangedListener fOutlineListener = event -> onOutlineSelectionChanged(event);

	public PlainTextEditor() {
		super();
	}

	protected void initializeEditor() {
		super.initializeEditor();
		if (fgDocumentProvider == null)
			fgDocumentProvider = new ProblemDocumentProvider();
		setDocumentProvider(fgDocumentProvider);
	}

	protected void initializeKeyBindingScopes() {
		setKeyBindingScopes(new String[] { "com.rallemex.ui.textEditorScope" }); //$NON-NLS-1$
	}

	/** The partitioning under which getTextTools() sets up the document's partitioner. */
	protected String getDocumentPartitioning() {
		return IDocumentExtension3.DEFAULT_PARTITIONING;
	}

	/** Called during initializeEditor, so it must not use instance state. */
	public TextTools getTextTools() {
		return null;
	}

	protected void doSetInput(IEditorInput input) throws CoreException {
		super.doSetInput(input);
		IDocument document = getDocumentProvider().getDocument(input);
		TextTools tools = getTextTools();
		// A partitioner is set only when none exists under this partitioning, so a document reused
		// through the provider does not get a second one; a null getTextTools leaves the document
		// as it is.
		if (tools != null && document instanceof IDocumentExtension3
				&& ((IDocumentExtension3) document).getDocumentPartitioner(getDocumentPartitioning()) == null)
			tools.setupDocumentPartitioner(document, getDocumentPartitioning());
	}

	/** The workspace path of a workspace file, the file-system path of another file, else null. */
	protected IPath getPath() {
		IEditorInput input = getEditorInput();
		if (input instanceof IFileEditorInput)
			return ((IFileEditorInput) input).getFile().getFullPath();
		if (input instanceof IPathEditorInput)
			return ((IPathEditorInput) input).getPath();
		// Only a file-scheme URI becomes a path; a URI with any other scheme, or an input of
		// another kind, gives null.
		URI uri = input instanceof IURIEditorInput ? ((IURIEditorInput) input).getURI() : null;
		if (uri != null && "file".equals(uri.getScheme())) //$NON-NLS-1$
			return new Path(new File(uri).getAbsolutePath());
		return null;
	}

	protected ISourceViewer createSourceViewer(Composite parent, IVerticalRuler ruler, int styles) {
		ISourceViewer viewer = new ProjectionViewer(parent, ruler, getOverviewRuler(), isOverviewRulerVisible(),
				styles) {
			public void configure(SourceViewerConfiguration configuration) {
				// super.configure creates fReconciler from the configuration, so it must run
				// before the lookup below.
				super.configure(configuration);
				// runs after the editor in each reconcile, so the outline follows the model of
				// this reconcile, which a subclass updates after super.reconcile()
				if (fReconciler instanceof MonoReconciler) {
					// The outline participant is added only when the reconciler is a
					// MonoReconciler whose default-content-type strategy is a ReconcilingStrategy;
					// with any other setup the outline is never reconciled.
					IReconcilingStrategy strategy = ((MonoReconciler) fReconciler)
							.getReconcilingStrategy(IDocument.DEFAULT_CONTENT_TYPE);
					if (strategy instanceof ReconcilingStrategy)
						((ReconcilingStrategy) strategy).addParticipant(() -> reconcileOutline());
				}
			}
		};
		// The call is made for its side effect of binding the decoration support to this viewer;
		// its result is not needed.
		getSourceViewerDecorationSupport(viewer);
		return viewer;
	}

	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
		// The cast relies on createSourceViewer returning a ProjectionViewer.
		ProjectionViewer viewer = (ProjectionViewer) getSourceViewer();
		fProjectionSupport = new ProjectionSupport(viewer, getAnnotationAccess(), getSharedColors());
		// Installed first, so that the folding support and the initial TOGGLE below act on a
		// viewer that already has projection support.
		fProjectionSupport.install();
		fFoldingSupport = createFoldingSupport();
		if (fFoldingSupport != null)
			fFoldingSupport.install(viewer);
		fFoldingGroup = createFoldingActions();
		// A new ProjectionViewer starts with projection off, so one TOGGLE turns it on; the
		// folding group created just before sees the change through its projection listener.
		if (isFoldingEnabled())
			viewer.doOperation(ProjectionViewer.TOGGLE);
		((IPostSelectionProvider) getSelectionProvider()).addPostSelectionChangedListener(fSourceListener);
	}

	protected void createActions() {
		super.createActions();
		// TextOperationAction reads its label from BUNDLE under the prefix Format., which is why
		// the bundle holds the key Format.label.
		IAction action = new TextOperationAction(BUNDLE, "Format.", this, ISourceViewer.FORMAT); //$NON-NLS-1$
		action.setActionDefinitionId(FORMAT);
		setAction(FORMAT, action);
		// Marking the action state-dependent makes the editor call update() when the input's state
		// changes, and for ToggleCommentAction that call re-reads isEditorInputModifiable.
		markAsStateDependentAction(FORMAT, true);
		action = new ToggleCommentAction();
		action.setActionDefinitionId("com.rallemex.ui.edit.text.toggleComment"); //$NON-NLS-1$
		setAction(TOGGLE_COMMENT, action);
		markAsStateDependentAction(TOGGLE_COMMENT, true);
		fRenameAction = new Action("&Rename in File") { //$NON-NLS-1$
			public void run() {
				// With findCorrection returning null here, the action does nothing; a proposal is
				// applied at the start of the current selection, with trigger char 0 and state
				// mask 0.
				ICompletionProposal proposal = findCorrection(RENAME_IN_FILE);
				if (proposal instanceof ICompletionProposalExtension2) {
					ISourceViewer viewer = getSourceViewer();
					((ICompletionProposalExtension2) proposal).apply(viewer, (char) 0, 0,
							viewer.getSelectedRange().x);
				}
			}
		};
		fRenameAction.setActionDefinitionId(RENAME_IN_FILE);
		// The handler is activated under RENAME_IN_FILE through the site's handler service, so the
		// command reaches fRenameAction without a setAction entry.
		getSite().getService(IHandlerService.class).activateHandler(RENAME_IN_FILE,
				new ActionHandler(fRenameAction));
	}

	protected void editorContextMenuAboutToShow(IMenuManager menu) {
		super.editorContextMenuAboutToShow(menu);
		MenuManager source = new MenuManager("&Source"); //$NON-NLS-1$
		addAction(source, FORMAT);
		addAction(source, TOGGLE_COMMENT);
		source.add(fRenameAction);
		menu.appendToGroup(ITextEditorActionConstants.GROUP_EDIT, source);
	}

	protected void rulerContextMenuAboutToShow(IMenuManager menu) {
		super.rulerContextMenuAboutToShow(menu);
		if (fFoldingGroup != null)
			fFoldingGroup.fillContextMenu(menu);
	}

	public <T> T getAdapter(Class<T> required) {
		// A page is created the first time and again after the previous page's control has been
		// disposed; a page whose control is still null, not yet created, is kept.
		if (IContentOutlinePage.class.equals(required)) {
			Control control = fContentOutlinePage == null ? null : fContentOutlinePage.getControl();
			if (fContentOutlinePage == null || control != null && control.isDisposed()) {
				fContentOutlinePage = createContentOutlinePage();
				if (fContentOutlinePage != null)
					fContentOutlinePage.addSelectionChangedListener(fOutlineListener);
			}
			// When createContentOutlinePage returns null, the result is null and no outline is
			// offered.
			return required.cast(fContentOutlinePage);
		}
		return super.getAdapter(required);
	}

	protected IContentOutlinePage createContentOutlinePage() {
		return null;
	}

	protected void onSourceSelectionChanged(SelectionChangedEvent event) {
	}

	protected void onOutlineSelectionChanged(SelectionChangedEvent event) {
	}

	/**
	 * Called on the reconciler thread. The outline page is reconciled after this whole call,
	 * including a subclass's work after super.reconcile().
	 */
	public void reconcile() {
		// Only the flag is set here; reconcileOutline, run by the participant registered in
		// configure, does the outline work after this call.
		fOutlineReconcileRequested = true;
	}

	private void reconcileOutline() {
		// The flag is cleared before the page is reconciled, so a reconcile() arriving meanwhile
		// raises it again for the next pass. The page is read into a local, so a concurrent
		// dispose that nulls the field cannot slip in between the instanceof check and the call.
		if (fOutlineReconcileRequested) {
			fOutlineReconcileRequested = false;
			IContentOutlinePage page = fContentOutlinePage;
			if (page instanceof IReconcilingParticipant)
				((IReconcilingParticipant) page).reconcile();
		}
	}

	/** The proposal of a correction (e.g. Rename in File) at the selection, or null. */
	public ICompletionProposal findCorrection(String correctionId) {
		return null;
	}

	protected boolean isFoldingEnabled() {
		return false;
	}

	protected IFoldingSupport createFoldingSupport() {
		return null;
	}

	protected FoldingActionGroup createFoldingActions() {
		return new FoldingActionGroup(this, getSourceViewer());
	}

	public FoldingActionGroup getFoldingActionGroup() {
		return fFoldingGroup;
	}

	protected void openDeclaration(int offset) {
	}

	protected void handlePreferenceStoreChanged(PropertyChangeEvent event) {
		SourceViewerConfiguration configuration = getSourceViewerConfiguration();
		// The configuration takes the change before super handles the event.
		if (configuration instanceof IConfigurable)
			((IConfigurable) configuration).changeConfiguration(event);
		super.handlePreferenceStoreChanged(event);
	}

	protected boolean affectsTextPresentation(PropertyChangeEvent event) {
		SourceViewerConfiguration configuration = getSourceViewerConfiguration();
		// Presentation is refreshed when either the IConfigurable configuration or the inherited
		// editor says the key affects it; && binds tighter than ||, so any other configuration
		// falls through to super.
		return configuration instanceof IConfigurable
				&& ((IConfigurable) configuration).affectsTextPresentation(event)
				|| super.affectsTextPresentation(event);
	}

	public void dispose() {
		// Teardown runs in reverse of createPartControl's setup: folding actions, then folding
		// support, then projection support.
		if (fFoldingGroup != null) {
			fFoldingGroup.dispose();
			fFoldingGroup = null;
		}
		if (fFoldingSupport != null) {
			fFoldingSupport.uninstall();
			fFoldingSupport = null;
		}
		if (fProjectionSupport != null) {
			fProjectionSupport.dispose();
			fProjectionSupport = null;
		}
		// The page itself is not disposed here; only this editor's listener is removed and the
		// reference dropped.
		if (fContentOutlinePage != null) {
			fContentOutlinePage.removeSelectionChangedListener(fOutlineListener);
			fContentOutlinePage = null;
		}
		((IPostSelectionProvider) getSelectionProvider()).removePostSelectionChangedListener(fSourceListener);
		super.dispose();
	}

	/**
	 * Wraps the selected lines in one XML comment, or unwraps them when they are one comment.
	 */
	private class ToggleCommentAction extends Action implements IUpdate {

		ToggleCommentAction() {
			super("Toggle Co&mment"); //$NON-NLS-1$
		}

		public void update() {
			setEnabled(isEditorInputModifiable());
		}

		public void run() {
			// validateEditorInputState may offer to make a read-only input editable; if that
			// fails, the document is left unchanged.
			if (!validateEditorInputState())
				return;
			ITextSelection selection = (ITextSelection) getSelectionProvider().getSelection();
			IDocument document = getDocumentProvider().getDocument(getEditorInput());
			try {
				int last = selection.getEndLine();
				// a selection ending at the start of a line leaves that line out
				if (last > selection.getStartLine()
						&& document.getLineOffset(last) == selection.getOffset() + selection.getLength())
					last--;
				// The range covers whole lines, from the start of the first line to the end of the
				// last one without its delimiter, because getLineInformation's length excludes the
				// delimiter.
				int start = document.getLineOffset(selection.getStartLine());
				IRegion end = document.getLineInformation(last);
				String text = document.get(start, end.getOffset() + end.getLength() - start);
				String trimmed = text.trim();
				int open = text.indexOf("<!--"); //$NON-NLS-1$
				int close = text.indexOf("-->"); //$NON-NLS-1$
				// Unwrapping needs the trimmed text to start with <!-- and end with -->, the first
				// --> at least four chars after the opener, and no second -->. For example, '
				// <!--a-->' becomes '  a', while '<!-->' and '<!--a--> <!--b-->' get wrapped
				// instead.
				if (trimmed.startsWith("<!--") && trimmed.endsWith("-->") && close >= open + 4 //$NON-NLS-1$ //$NON-NLS-2$
						&& close == text.lastIndexOf("-->")) //$NON-NLS-1$
					text = text.substring(0, open) + text.substring(open + 4, close) + text.substring(close + 3);
				else
					text = "<!--" + text + "-->"; //$NON-NLS-1$ //$NON-NLS-2$
				document.replace(start, end.getOffset() + end.getLength() - start, text);
				// The new text is selected, so running the action again covers the same lines and
				// reverses the change.
				selectAndReveal(start, text.length());
			} catch (BadLocationException e) {
				UIPlugin.log(e);
			}
		}
	}
}
