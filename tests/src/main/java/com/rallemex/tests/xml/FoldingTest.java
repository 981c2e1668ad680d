/*
 * Opens an XML file holding a multi-line comment, CDATA section, processing instruction and
 * elements, and reads the editor's folds as one string through folds. Fold annotations arrive
 * after opening, so each test polls until the projection model holds one before reading it. The
 * folding keys set here are reset in tearDown so they do not carry into later tests.
 */
package com.rallemex.tests.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rallemex.tests.Workbench;
import com.rallemex.xml.internal.XMLPlugin;

import java.util.Iterator;
import java.util.TreeMap;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.projection.ProjectionAnnotation;
import org.eclipse.jface.text.source.projection.ProjectionAnnotationModel;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.ui.editors.text.IFoldingCommandIds;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.After;
import org.junit.Test;

/**
 * Folding in the XML editor: what folds and what is folded on opening, and switching folding by
 * the folding command and by the xml_folding key.
 */
public class FoldingTest {

	/**
	 * By line, r spans 0-10, the comment 1-2, the CDATA 3-4, the PI 5-6 and e 7-8, while the
	 * single-line f gets no fold.
	 */
	private static final String TEXT = "<r>\n<!-- a\n b -->\n<![CDATA[ a\n b ]]>\n<?pi a\n b ?>\n<e>\n</e>\n<f/>\n</r>\n";

	@After
	public void tearDown() {
		Workbench.closeAll();
		IPreferenceStore store = XMLPlugin.getDefault().getPreferenceStore();
		store.setToDefault("xml_folding");
		store.setToDefault("xml_fld_cmt");
		store.setToDefault("xml_fld_cdata");
		store.setToDefault("xml_fld_pi");
	}

	/** The folds as "first line-last line" mapped to "+" (collapsed) or "-". */
	private static String folds(ProjectionViewer viewer) throws Exception {
		IDocument document = viewer.getDocument();
		ProjectionAnnotationModel model = viewer.getProjectionAnnotationModel();
		// Keying by first line gives the string a fixed order whatever order the iterator yields.
		TreeMap<Integer, String> folds = new TreeMap<>();
		for (Iterator<?> it = model.getAnnotationIterator(); it.hasNext();) {
			ProjectionAnnotation annotation = (ProjectionAnnotation) it.next();
			Position position = model.getPosition(annotation);
			int first = document.getLineOfOffset(position.getOffset());
			// One is subtracted so that a fold ending with its line delimiter is reported on its
			// own last line, not on the next one.
			int last = document.getLineOfOffset(position.getOffset() + position.getLength() - 1);
			folds.put(first, first + "-" + last + (annotation.isCollapsed() ? "+" : "-"));
		}
		return String.join(" ", folds.values());
	}

	@Test
	public void multiLineNodesFoldAndPreferencesChooseWhatIsFoldedOnOpening() throws Exception {
		IPreferenceStore store = XMLPlugin.getDefault().getPreferenceStore();
		// Comments open and CDATA and PI folded on opening, so 1-2 is expanded, 3-4 and 5-6 are
		// collapsed, and the element folds stay expanded.
		store.setValue("xml_fld_cmt", false);
		store.setValue("xml_fld_cdata", true);
		store.setValue("xml_fld_pi", true);
		ITextEditor editor = Workbench.open(Workbench.createFile("fold.xml", TEXT));
		ProjectionViewer viewer = (ProjectionViewer) Workbench.viewer(editor);
		assertTrue(Workbench.waitFor(() -> viewer.getProjectionAnnotationModel().getAnnotationIterator().hasNext()));
		assertEquals("0-10- 1-2- 3-4+ 5-6+ 7-8-", folds(viewer));
	}

	@Test
	public void foldingCommandAndKeySwitchFolding() throws Exception {
		ITextEditor editor = Workbench.open(Workbench.createFile("fold.xml", TEXT));
		ProjectionViewer viewer = (ProjectionViewer) Workbench.viewer(editor);
		IPreferenceStore store = XMLPlugin.getDefault().getPreferenceStore();
		assertTrue(viewer.isProjectionMode());
		// The folding command turns projection off and stores false under xml_folding, and setting
		// the key back to true switches projection on again.
		editor.getSite().getService(IHandlerService.class).executeCommand(IFoldingCommandIds.FOLDING_TOGGLE, null);
		assertFalse(viewer.isProjectionMode());
		assertFalse(store.getBoolean("xml_folding"));
		store.setValue("xml_folding", true);
		assertTrue(viewer.isProjectionMode());
		assertTrue(Workbench.waitFor(() -> viewer.getProjectionAnnotationModel().getAnnotationIterator().hasNext()));
		// With default preferences only the comment, 1-2, comes up folded.
		assertEquals("0-10- 1-2+ 3-4- 5-6- 7-8-", folds(viewer));
	}
}
