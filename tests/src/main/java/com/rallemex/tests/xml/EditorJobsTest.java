package com.rallemex.tests.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rallemex.tests.Workbench;
import com.rallemex.ui.text.ProblemAnnotation;
import com.rallemex.xml.editors.XMLEditor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITextViewerExtension5;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.After;
import org.junit.Test;

/**
 * The XML editor as a user meets it: an .xml file opens in it, its text is coloured by partition
 * with task tags in comments, and the parser's problems show as annotations with a hover.
 */
public class EditorJobsTest {

	private static final RGB BLACK = new RGB(0, 0, 0);
	private static final RGB GREY = new RGB(0x80, 0x80, 0x80);
	private static final RGB GREEN = new RGB(0, 0x80, 0);
	private static final RGB BLUE = new RGB(0, 0, 0xFF);
	private static final RGB DARK_RED = new RGB(0x80, 0, 0);
	private static final String BROKEN = "<a><b x=1 y=\"2><!-- open"; //$NON-NLS-1$

	private ITextEditor fEditor;

	@After
	public void tearDown() {
		Workbench.closeAll();
	}

	@Test
	public void xmlFileOpensInXMLEditor() throws Exception {
		fEditor = Workbench.open(Workbench.createFile("a.xml", "<a/>")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(fEditor instanceof XMLEditor);
	}

	@Test
	public void closingTheDoctypeColoursTheRestByPartition() throws Exception {
		String text = "<?xml version=\"1.0\"?>\n<!DOCTYPE r [\n<!ENTITY e \"v\">\n<!-- c -->\n" //$NON-NLS-1$
				+ "<r a=\"1\" b='2'>text<![CDATA[x]]></r>"; //$NON-NLS-1$
		fEditor = Workbench.open(Workbench.createFile("c.xml", text)); //$NON-NLS-1$
		// the DOCTYPE's internal subset is still open, so it runs to the end
		assertStyle(GREY, SWT.ITALIC, "</r>"); //$NON-NLS-1$

		document().replace(text.indexOf("<!-- c"), 0, "]>\n"); //$NON-NLS-1$ //$NON-NLS-2$
		Workbench.processEvents();
		assertStyle(GREY, SWT.NORMAL, "version"); //$NON-NLS-1$
		assertStyle(GREY, SWT.ITALIC, "ENTITY"); //$NON-NLS-1$
		assertStyle(GREEN, SWT.NORMAL, " c "); //$NON-NLS-1$
		assertStyle(BLUE, SWT.NORMAL, "<r"); //$NON-NLS-1$
		assertStyle(DARK_RED, SWT.NORMAL, "\"1\""); //$NON-NLS-1$
		assertStyle(DARK_RED, SWT.NORMAL, "'2'"); //$NON-NLS-1$
		assertStyle(BLACK, SWT.NORMAL, "text"); //$NON-NLS-1$
		assertStyle(GREEN, SWT.NORMAL, "CDATA"); //$NON-NLS-1$
		assertStyle(BLUE, SWT.NORMAL, "</r>"); //$NON-NLS-1$
	}

	/**
	 * A comment as the last item of the internal subset ends it at "]>"; an edit inside a value that
	 * spans lines, and one right after it, leave the value at its closing quote.
	 */
	@Test
	public void subsetEndingInACommentAndEditsAroundAMultiLineValueKeepTheTagColours() throws Exception {
		String text = "<!DOCTYPE r [<!-- c -->]>\n<r a=\"1\n2\" b='3'>text</r>"; //$NON-NLS-1$
		fEditor = Workbench.open(Workbench.createFile("v.xml", text)); //$NON-NLS-1$
		assertStyle(BLUE, SWT.NORMAL, "<r"); //$NON-NLS-1$
		document().replace(text.indexOf("2\""), 0, "x"); //$NON-NLS-1$ //$NON-NLS-2$
		Workbench.processEvents();
		assertStyle(BLUE, SWT.NORMAL, "b="); //$NON-NLS-1$
		document().replace(document().get().indexOf(" b="), 0, " "); //$NON-NLS-1$ //$NON-NLS-2$
		Workbench.processEvents();
		assertStyle(BLUE, SWT.NORMAL, "b="); //$NON-NLS-1$
		assertStyle(DARK_RED, SWT.NORMAL, "'3'"); //$NON-NLS-1$
		assertStyle(BLACK, SWT.NORMAL, "text"); //$NON-NLS-1$
	}

	@Test
	public void taskTagsStandOutInComments() throws Exception {
		fEditor = Workbench.open(Workbench.createFile("t.xml", "<r><!-- TODO fix --></r>")); //$NON-NLS-1$ //$NON-NLS-2$
		assertStyle(new RGB(0x7F, 0x9F, 0xBF), SWT.BOLD, "TODO"); //$NON-NLS-1$
		assertStyle(GREEN, SWT.NORMAL, "fix"); //$NON-NLS-1$
	}

	@Test
	public void problemsOfAWorkspaceFileShowWithTheirHover() throws Exception {
		fEditor = Workbench.open(Workbench.createFile("e.xml", BROKEN)); //$NON-NLS-1$
		assertProblems();
		ISourceViewer viewer = Workbench.viewer(fEditor);
		ITextHover hover = Workbench.configuration(fEditor).getTextHover(viewer, "__xml_tag"); //$NON-NLS-1$
		IRegion region = hover.getHoverRegion(viewer, BROKEN.indexOf("x=")); //$NON-NLS-1$
		String info = hover.getHoverInfo(viewer, region);
		assertTrue(info, info.contains("Missing quote")); //$NON-NLS-1$
	}

	@Test
	public void problemsOfAFileOutsideTheWorkspaceShow() throws Exception {
		File file = File.createTempFile("outside", ".xml"); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			Files.write(file.toPath(), BROKEN.getBytes(StandardCharsets.UTF_8));
			fEditor = (ITextEditor) IDE.openEditorOnFileStore(Workbench.page(),
					EFS.getLocalFileSystem().getStore(file.toURI()));
			assertTrue(fEditor instanceof XMLEditor);
			assertProblems();
		} finally {
			Workbench.closeAll();
			file.delete();
		}
	}

	private IDocument document() {
		return fEditor.getDocumentProvider().getDocument(fEditor.getEditorInput());
	}

	/** Asserts the colour and font style that the editor's text shows at the first occurrence of part. */
	private void assertStyle(RGB rgb, int fontStyle, String part) {
		ISourceViewer viewer = Workbench.viewer(fEditor);
		int offset = document().get().indexOf(part);
		int widgetOffset = ((ITextViewerExtension5) viewer).modelOffset2WidgetOffset(offset);
		StyleRange range = viewer.getTextWidget().getStyleRangeAtOffset(widgetOffset);
		assertEquals(part, rgb, range.foreground.getRGB());
		assertEquals(part, fontStyle, range.fontStyle);
	}

	private void assertProblems() {
		List<String> expected = List.of("Missing quote", "Missing closing quote", "Comment is not closed"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		List<String> messages = new ArrayList<>();
		assertTrue(messages.toString(), Workbench.waitFor(() -> {
			messages.clear();
			Iterator<?> it = Workbench.viewer(fEditor).getAnnotationModel().getAnnotationIterator();
			while (it.hasNext()) {
				Object annotation = it.next();
				if (annotation instanceof ProblemAnnotation)
					messages.add(((ProblemAnnotation) annotation).getText());
			}
			return messages.containsAll(expected);
		}));
	}
}
