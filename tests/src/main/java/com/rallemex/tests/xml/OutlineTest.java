package com.rallemex.tests.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rallemex.tests.Workbench;
import com.rallemex.ui.text.ProblemAnnotation;
import com.rallemex.xml.XMLNode;
import com.rallemex.xml.editors.XMLOutlinePage;
import com.rallemex.xml.internal.XMLPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.views.contentoutline.ContentOutlinePage;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;
import org.junit.After;
import org.junit.Test;

/**
 * The Outline view of an XML editor: its tree, the toolbar toggles kept as preferences, selection
 * sync both ways, and refresh after an edit.
 */
public class OutlineTest {

	private static final String TEXT = "<?xml version=\"1.0\"?>\n<!DOCTYPE r>\n" //$NON-NLS-1$
			+ "<r><!-- c --><a name=\"n\" id=\"x1\">t</a>\n<b/></r>"; //$NON-NLS-1$

	private final IPreferenceStore fStore = XMLPlugin.getDefault().getPreferenceStore();

	@After
	public void tearDown() {
		Workbench.closeAll();
		fStore.setToDefault("l.attr"); //$NON-NLS-1$
		fStore.setToDefault("l.filters"); //$NON-NLS-1$
	}

	@Test
	public void togglesChangeTheTreeAndAreKept() throws Exception {
		IFile file = Workbench.createFile("o.xml", TEXT); //$NON-NLS-1$
		XMLOutlinePage page = outline(Workbench.open(file));
		List<String> labels = labels(page);
		assertTrue(labels.toString(), labels.containsAll(List.of("o.xml", "DOCTYPE:r", "r", "#comment", "a", "b"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

		click(page, "Show Attributes"); //$NON-NLS-1$
		click(page, "Hide Comments"); //$NON-NLS-1$
		labels = labels(page);
		assertTrue(labels.toString(), labels.contains("a x1")); //$NON-NLS-1$
		assertFalse(labels.toString(), labels.contains("#comment")); //$NON-NLS-1$
		assertEquals(1 << 5, fStore.getInt("l.filters")); //$NON-NLS-1$

		Workbench.closeAll();
		assertEquals(labels, labels(outline(Workbench.open(file))));
	}

	@Test
	public void selectionFollowsCaretAndCaretFollowsSelection() throws Exception {
		ITextEditor editor = Workbench.open(Workbench.createFile("s.xml", TEXT)); //$NON-NLS-1$
		XMLOutlinePage page = outline(editor);
		Workbench.page().activate(editor);
		editor.selectAndReveal(TEXT.indexOf("<a") + 1, 0); //$NON-NLS-1$
		assertTrue(Workbench.waitFor(() -> {
			TreeItem[] selection = tree(page).getSelection();
			return selection.length == 1 && "a".equals(selection[0].getText()); //$NON-NLS-1$
		}));

		// a click on <b/> in the Outline view
		Workbench.page().activate(Workbench.page().findView(IPageLayout.ID_OUTLINE));
		TreeItem item = find(tree(page).getItems(), "b"); //$NON-NLS-1$
		tree(page).setSelection(item);
		Event event = new Event();
		event.item = item;
		tree(page).notifyListeners(SWT.Selection, event);
		assertEquals(TEXT.indexOf("<b"), Workbench.viewer(editor).getSelectedRange().x); //$NON-NLS-1$
	}

	@Test
	public void outlineShowsTheFirstEditAfterOpening() throws Exception {
		String text = "<r><c x></c>\n<b/></r>"; //$NON-NLS-1$
		ITextEditor editor = Workbench.open(Workbench.createFile("l.xml", text)); //$NON-NLS-1$
		// the outline page comes after the first reconcile, which reports the missing '='
		assertTrue(Workbench.waitFor(() -> {
			Iterator<?> it = Workbench.viewer(editor).getAnnotationModel().getAnnotationIterator();
			while (it.hasNext())
				if (it.next() instanceof ProblemAnnotation)
					return true;
			return false;
		}));
		XMLOutlinePage page = outline(editor);
		Workbench.processEvents();
		editor.getDocumentProvider().getDocument(editor.getEditorInput()).replace(text.indexOf("b/>"), 1, "z"); //$NON-NLS-1$ //$NON-NLS-2$
		// polls the node the tree shows, since expanding the tree while waiting starves asyncExec
		assertTrue(Workbench.waitFor(() -> {
			XMLNode[] nodes = ((XMLNode) tree(page).getItem(0).getData()).getChildNodes()[0].getChildNodes();
			return "z".equals(nodes[nodes.length - 1].getName()); //$NON-NLS-1$
		}));
		List<String> labels = labels(page);
		assertTrue(labels.toString(), labels.contains("z") && !labels.contains("b")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Shows the Outline view and returns the page it shows for the editor. */
	private static XMLOutlinePage outline(ITextEditor editor) throws Exception {
		Workbench.page().showView(IPageLayout.ID_OUTLINE);
		Workbench.processEvents();
		return (XMLOutlinePage) editor.getAdapter(IContentOutlinePage.class);
	}

	private static Tree tree(XMLOutlinePage page) {
		return (Tree) page.getControl();
	}

	/** The labels of the whole tree, expanded, in order. */
	private static List<String> labels(XMLOutlinePage page) {
		try {
			Method m = ContentOutlinePage.class.getDeclaredMethod("getTreeViewer"); //$NON-NLS-1$
			m.setAccessible(true);
			((TreeViewer) m.invoke(page)).expandAll();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		List<String> labels = new ArrayList<>();
		collect(tree(page).getItems(), labels);
		return labels;
	}

	private static void collect(TreeItem[] items, List<String> labels) {
		for (TreeItem item : items) {
			labels.add(item.getText());
			collect(item.getItems(), labels);
		}
	}

	private static TreeItem find(TreeItem[] items, String label) {
		for (TreeItem item : items) {
			TreeItem found = label.equals(item.getText()) ? item : find(item.getItems(), label);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Clicks the Outline view's toolbar toggle with the given text. */
	private static void click(XMLOutlinePage page, String text) {
		for (IContributionItem item : page.getSite().getActionBars().getToolBarManager().getItems()) {
			if (item instanceof ActionContributionItem && text.equals(((ActionContributionItem) item).getAction().getText())) {
				IAction action = ((ActionContributionItem) item).getAction();
				action.setChecked(!action.isChecked());
				action.run();
				return;
			}
		}
		throw new AssertionError(text);
	}
}
