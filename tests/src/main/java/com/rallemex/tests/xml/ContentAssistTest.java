/*
 * Opens documents whose carets are marked by '|' in the XML editor. Proposals come directly from
 * the processor that the assistant's protected getProcessor picks for each caret offset, reached
 * by reflection through the viewer's private fContentAssistant field. Most tests write r.xsd into
 * the workspace project and point at it with HINT. names joins display strings in the order the
 * processor returns them. Other tests cover DTDs, catalog namespaces, extension mappings,
 * partition borders, live auto-activation with the popup read from the shell tree, and a user
 * template saved to the template store.
 */
package com.rallemex.tests.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.rallemex.tests.Workbench;
import com.rallemex.ui.text.contentassist.ContentAssistant;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposalExtension2;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.persistence.TemplatePersistenceData;
import org.eclipse.jface.text.templates.persistence.TemplateStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.templates.TemplatePreferencePage;
import org.junit.After;
import org.junit.Test;

/**
 * Content assist in the XML editor, asked through the processor that the editor's assistant picks
 * at the caret. Grammars come from a schema hint, a DOCTYPE, or the catalog this bundle contributes
 * (plugin.xml, catalog/).
 */
public class ContentAssistTest {

	/**
	 * Starts with a space and ends at '=', so callers append the quoted schema location.
	 */
	private static final String HINT = " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=";
	/**
	 * Root r holds optional a and b. kind takes its values from a union of two enumerations, x and
	 * y. size is an int with default 10, and id is of type ID.
	 */
	private static final String R_XSD = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><xs:element name=\"r\"><xs:complexType>"
			+ "<xs:sequence><xs:element name=\"a\" minOccurs=\"0\"/><xs:element name=\"b\" minOccurs=\"0\"/></xs:sequence>"
			+ "<xs:attribute name=\"kind\"><xs:simpleType><xs:union>"
			+ "<xs:simpleType><xs:restriction base=\"xs:string\"><xs:enumeration value=\"x\"/></xs:restriction></xs:simpleType>"
			+ "<xs:simpleType><xs:restriction base=\"xs:string\"><xs:enumeration value=\"y\"/></xs:restriction></xs:simpleType>"
			+ "</xs:union></xs:simpleType></xs:attribute>"
			+ "<xs:attribute name=\"size\" type=\"xs:int\" default=\"10\"/><xs:attribute name=\"id\" type=\"xs:ID\"/>"
			+ "</xs:complexType></xs:element></xs:schema>";
	/**
	 * Opening by editor id gives the XML editor whatever the file extension.
	 */
	private static final String XML_EDITOR = "com.rallemex.xml.editors.XMLEditor";

	private ITextEditor fEditor;
	private ISourceViewer fViewer;
	/**
	 * Offsets of the '|' markers in the text once all markers are removed.
	 */
	private final List<Integer> fCarets = new ArrayList<>();

	@After
	public void tearDown() {
		Workbench.closeAll();
	}

	/** Opens the text, whose carets are marked by '|', in the XML editor. */
	private IDocument open(String name, String text) throws Exception {
		// Written on every open, so the hint resolves in each test.
		Workbench.createFile("r.xsd", R_XSD);
		IFile file = Workbench.createFile(name, carets(text));
		fEditor = (ITextEditor) IDE.openEditor(Workbench.page(), file, XML_EDITOR);
		return document();
	}

	/**
	 * Each '|' records the length built so far. Example: "a|b|" gives "ab" with carets [1, 2].
	 */
	private String carets(String text) {
		fCarets.clear();
		StringBuilder b = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (c == '|')
				fCarets.add(b.length());
			else
				b.append(c);
		}
		return b.toString();
	}

	private IDocument document() {
		// Pumping first lets the editor finish setting up before the viewer is read.
		Workbench.processEvents();
		fViewer = Workbench.viewer(fEditor);
		return fViewer.getDocument();
	}

	private ContentAssistant assistant() throws Exception {
		// fContentAssistant is private in SourceViewer. The cast holds only when the editor
		// installed this ContentAssistant class.
		Field f = SourceViewer.class.getDeclaredField("fContentAssistant");
		f.setAccessible(true);
		return (ContentAssistant) f.get(fViewer);
	}

	private IContentAssistProcessor processor(int offset) throws Exception {
		Method m = ContentAssistant.class.getDeclaredMethod("getProcessor", ITextViewer.class, int.class);
		m.setAccessible(true);
		return (IContentAssistProcessor) m.invoke(assistant(), fViewer, offset);
	}

	private ICompletionProposal[] proposals(int caret) throws Exception {
		int offset = fCarets.get(caret);
		// The selection is set too, because processors read the viewer's selection as well as the
		// offset, as prefixProposalReplacesTheSelectionOnly shows.
		fViewer.setSelectedRange(offset, 0);
		ICompletionProposal[] p = processor(offset).computeCompletionProposals(fViewer, offset);
		// null is turned into an empty array, so names gives "[]".
		return p == null ? new ICompletionProposal[0] : p;
	}

	private String names(int caret) throws Exception {
		List<String> names = new ArrayList<>();
		for (ICompletionProposal p : proposals(caret))
			names.add(p.getDisplayString());
		return names.toString();
	}

	@Test
	public void elementNamesFromSchemaHint() throws Exception {
		open("e.xml", "<r" + HINT + "\"r.xsd\">\n<|\n</r>");
		// "<xsi:" is a proposal for the declared prefix; a and b come from r's sequence.
		assertEquals("[<xsi:, a, b]", names(0));
	}

	@Test
	public void elementNamesFromHintNextToLocalFile() throws Exception {
		File dir = Files.createTempDirectory("ca").toFile();
		Files.write(new File(dir, "r.xsd").toPath(), R_XSD.getBytes(StandardCharsets.UTF_8));
		File file = new File(dir, "l.xml");
		Files.write(file.toPath(), carets("<r" + HINT + "\"r.xsd\">\n|\n</r>").getBytes(StandardCharsets.UTF_8));
		// The file lies outside the workspace and is opened through its URI. The hint still finds
		// r.xsd in the same directory.
		fEditor = (ITextEditor) IDE.openEditor(Workbench.page(), file.toURI(), XML_EDITOR, true);
		document();
		assertEquals("[<xsi:, a, b]", names(0));
	}

	@Test
	public void hintAndFileNamesWithSpaces() throws Exception {
		Workbench.createFile("r s.xsd", R_XSD);
		open("e f.xml", "<r" + HINT + "\"r s.xsd\">\n<|\n</r>");
		assertEquals("[<xsi:, a, b]", names(0));
	}

	@Test
	public void closingTag() throws Exception {
		open("c.xml", "<r" + HINT + "\"r.xsd\">\n<a/>\n</|");
		assertEquals("[</r>]", names(0));
	}

	@Test
	public void attributeNamesSkipThosePresent() throws Exception {
		IDocument doc = open("a.xml", "<r" + HINT + "\"r.xsd\" size=\"1\" |></r>");
		ICompletionProposal[] p = proposals(0);
		// size is already present, so only id, kind and the prefix are offered; p[1] is kind.
		assertEquals("[id, kind, xsi:]", names(0));
		p[1].apply(doc);
		assertTrue(doc.get(), doc.get().contains(" size=\"1\" kind=\"\"></r>"));
		// The caret lands inside the empty quotes: the index of kind=" plus its 6 characters.
		assertEquals(doc.get().indexOf("kind=\"") + 6, p[1].getSelection(doc).x);
	}

	@Test
	public void attributeValuesFromUnionAndDefault() throws Exception {
		open("v.xml", "<r" + HINT + "\"r.xsd\" kind=\"|\" size=\"|\"/>");
		assertEquals("[x, y]", names(0));
		// size has no enumeration, so only its schema default is offered.
		assertEquals("[10]", names(1));
	}

	@Test
	public void doctypeGivesElementsAndValues() throws Exception {
		Workbench.createFile("d.dtd", "<!ELEMENT d (e*)>\n<!ELEMENT e EMPTY>\n"
				+ "<!ATTLIST e c (u|v) #IMPLIED f CDATA #FIXED \"z\">\n");
		// Caret 0 is in d's content, caret 1 is in the enumerated c value, and caret 2 is in the
		// #FIXED f value.
		IDocument doc = open("d.xml", "<!DOCTYPE d SYSTEM \"d.dtd\">\n<d>\n|\n<e c=\"|\" f=\"|\"/>\n</d>");
		assertEquals("[u, v]", names(1));
		assertEquals("[z]", names(2));
		ICompletionProposal[] p = proposals(0);
		assertEquals("[e]", names(0));
		p[0].apply(doc);
		// e is declared EMPTY, so the proposal inserts "<e/>".
		assertTrue(doc.get(), doc.get().contains("<d>\n<e/>\n"));
	}

	@Test
	public void namespacesFromCatalog() throws Exception {
		open("n.xml", "<t:s xmlns:t=\"urn:rallemex:test\" xmlns:u=\"urn:other\">\n|\n<t:|\n<x xmlns:t=\"|\"/></t:s>");
		// Caret 0 is in t:s content and gets the u prefix plus c from the catalog grammar of
		// urn:rallemex:test. Caret 1 follows "<t:" and gets only t:c. Caret 2 is an xmlns:t value
		// and gets the catalog namespace.
		assertEquals("[<u:, t:c]", names(0));
		assertEquals("[t:c]", names(1));
		assertEquals("[urn:rallemex:test]", names(2));
	}

	@Test
	public void prefixProposalReplacesTheSelectionOnly() throws Exception {
		IDocument doc = open("s.xml", "<t:s xmlns:t=\"urn:rallemex:test\" xmlns:u=\"urn:other\" |old>\n</t:s>");
		int offset = fCarets.get(0);
		// Selects the three characters of "old". Applying "u:" replaces just them and leaves the
		// ">" and the rest.
		fViewer.setSelectedRange(offset, 3);
		for (ICompletionProposal p : processor(offset).computeCompletionProposals(fViewer, offset))
			if (p.getDisplayString().equals("u:"))
				p.apply(doc);
		assertEquals("<t:s xmlns:t=\"urn:rallemex:test\" xmlns:u=\"urn:other\" u:>\n</t:s>", doc.get());
	}

	@Test
	public void grammarMappedByExtension() throws Exception {
		// No hint or DOCTYPE here, so the grammar comes from the .rxt extension alone.
		open("m.rxt", "<s>\n|\n</s>");
		assertEquals("[c]", names(0));
	}

	@Test
	public void missingGrammarGivesNothingAndNoError() throws Exception {
		List<String> logged = new ArrayList<>();
		ILogListener listener = (status, plugin) -> logged.add(status.toString());
		Platform.addLogListener(listener);
		try {
			// none.xsd does not exist, so only the prefix proposal is left.
			IDocument doc = open("x.xml", "<r" + HINT + "\"none.xsd\">\n<|\n</r>");
			assertEquals("[<xsi:]", names(0));
			((ITextOperationTarget) fViewer).doOperation(ISourceViewer.CONTENTASSIST_PROPOSALS);
			Workbench.processEvents();
			doc.replace(doc.getLength(), 0, "\n");
			Workbench.processEvents();
			assertEquals(logged.toString(), 0, logged.size());
		} finally {
			Platform.removeLogListener(listener);
		}
	}

	@Test
	public void firstCharacterOfPartitionBelongsToTextBefore() throws Exception {
		// The carets are at offset 0 before "<r", after "<r ", and just before "/>".
		open("f.xml", "|<r |a=\"1\"|/>");
		ContentAssistant assistant = assistant();
		IContentAssistProcessor text = assistant.getContentAssistProcessor(IDocument.DEFAULT_CONTENT_TYPE);
		// "__xml_tag" is the tag partition's content type.
		IContentAssistProcessor tag = assistant.getContentAssistProcessor("__xml_tag");
		assertNotSame(text, tag);
		// The tag partition starts at offset 0, yet that offset is answered by the text processor.
		assertSame(text, processor(fCarets.get(0)));
		assertSame(tag, processor(fCarets.get(1)));
		assertSame(tag, processor(fCarets.get(2)));
	}

	@Test
	public void autoActivationWhileTyping() throws Exception {
		open("t.xml", "<r" + HINT + "\"r.xsd\"|>\n|\n</r>");
		// Keys reach the widget's handlers with focus on it. Auto-activation opens the popup
		// later, so waitFor pumps events until the popup shows the expected entries.
		fViewer.getTextWidget().setFocus();
		fViewer.setSelectedRange(fCarets.get(1), 0);
		type('<');
		// On timeout the message shows what the popup held.
		assertTrue(popup(), Workbench.waitFor(() -> popup().equals("[<xsi:, a, b]")));
		// Escape closes the popup before the next check.
		type(SWT.ESC);
		fViewer.setSelectedRange(fCarets.get(0), 0);
		type(' ');
		// No ordinary attribute is present yet, so all three attributes and the prefix are listed.
		assertTrue(popup(), Workbench.waitFor(() -> popup().equals("[id, kind, size, xsi:]")));
	}

	/** Presses the key of a character at the caret, as the keyboard does. */
	private void type(char c) {
		Event e = new Event();
		e.character = c;
		e.keyCode = c;
		// Only KeyDown is sent; the widget's key handling inserts the character.
		fViewer.getTextWidget().notifyListeners(SWT.KeyDown, e);
	}

	/** The entries of the visible proposal popup. */
	private static String popup() {
		List<String> items = new ArrayList<>();
		for (Shell shell : Display.getCurrent().getShells()) {
			// The popup is taken to be a visible shell with a parent shell; the first Table inside
			// each such shell is read.
			Table table = shell.getParent() != null && shell.isVisible() ? table(shell) : null;
			for (int i = 0; table != null && i < table.getItemCount(); i++)
				items.add(table.getItem(i).getText());
		}
		return items.toString();
	}

	private static Table table(Composite c) {
		for (Control child : c.getChildren()) {
			// Searches depth first through nested composites.
			Table t = child instanceof Table ? (Table) child : child instanceof Composite ? table((Composite) child) : null;
			if (t != null)
				return t;
		}
		return null;
	}

	@Test
	public void userTemplateProposedWithSelectionAndProject() throws Exception {
		// The store comes from the XML templates preference page, and the page is then released.
		IPreferenceNode node = PlatformUI.getWorkbench().getPreferenceManager()
				.find("com.rallemex.xml.pref.editor/com.rallemex.xml.pref.templates");
		node.createPage();
		TemplateStore store = ((TemplatePreferencePage) node.getPage()).getTemplateStore();
		node.disposeResources();
		// Registered for the XML templates context. It uses the project, selection and cursor
		// variables.
		TemplatePersistenceData data = new TemplatePersistenceData(new Template("para", "", "com.rallemex.xml.templates.xml",
				"<p name=\"${project}\">${selection}${cursor}</p>", true), true);
		store.add(data);
		// Saved, so the new template is in the store content assist reads.
		store.save();
		try {
			IDocument doc = open("p.xml", "<r |a=\"\">\n|hello\n</r>");
			// Inside a start tag the template is not offered.
			assertEquals("[]", names(0));
			int offset = fCarets.get(1);
			// Selects "hello", five characters, which becomes ${selection}.
			fViewer.setSelectedRange(offset, 5);
			ICompletionProposal[] p = processor(offset).computeCompletionProposals(fViewer, offset);
			assertEquals(1, p.length);
			((ICompletionProposalExtension2) p[0]).apply(fViewer, (char) 0, 0, offset);
			assertEquals("<r a=\"\">\n<p name=\"p\">hello</p>\n</r>", doc.get());
			// The caret ends at ${cursor}, right after the inserted selection.
			assertEquals(offset + "<p name=\"p\">hello".length(), p[0].getSelection(doc).x);
		} finally {
			// Deleted and saved in finally, so the template does not reach other tests.
			store.delete(data);
			store.save();
		}
	}
}
