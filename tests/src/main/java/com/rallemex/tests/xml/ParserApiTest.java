package com.rallemex.tests.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.rallemex.buffer.CharBuffer;
import com.rallemex.ui.text.IProblem;
import com.rallemex.xml.DOMModel;
import com.rallemex.xml.DTD;
import com.rallemex.xml.NamespaceContextImpl;
import com.rallemex.xml.XMLElement;
import com.rallemex.xml.XMLModelParser;
import com.rallemex.xml.XMLNode;
import com.rallemex.xml.XMLUtils;
import com.rallemex.xml.grammars.GrammarManager;
import com.rallemex.xml.text.XMLPartitionScanner;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.rules.IToken;
import org.junit.Test;

/**
 * The XML plug-in's API for callers: the tree and problems of a buffer, the partition scanner, and
 * the entities of a DTD.
 */
public class ParserApiTest {

	@Test
	public void parserGivesTreeAndProblemsOfABuffer() {
		String text = "<r><a id=\"x1\"/><!--c--><b x=1>t</b></r>"; //$NON-NLS-1$
		CharBuffer buffer = new CharBuffer(null, text.toCharArray());
		XMLModelParser parser = new XMLModelParser(GrammarManager.getSymbolTable());
		parser.parse(buffer);

		XMLNode root = parser.getDocument().getChildNodes()[0];
		List<String> names = new ArrayList<>();
		for (XMLNode child : root.getChildNodes())
			names.add(child.getName());
		assertEquals(List.of("a", "#comment", "b"), names); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("x1", ((XMLElement) root.getChildNodes()[0]).getAttr("id").getValue()); //$NON-NLS-1$ //$NON-NLS-2$

		// an unquoted value: the missing quote before it, then the value itself
		List<String> messages = new ArrayList<>();
		for (Object problem : parser.getProblems())
			messages.add(((IProblem) problem).getMessage());
		assertEquals(List.of("Missing quote", "Invalid"), messages); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(text.indexOf("x=1"), ((IProblem) parser.getProblems().get(0)).getOffset()); //$NON-NLS-1$

		assertEquals("r", new DOMModel(null, buffer).getXMLDocument().getChildNodes()[0].getName()); //$NON-NLS-1$
	}

	/**
	 * A PI whose target starts with "xml" keeps its target; a comment that ends a DOCTYPE's internal
	 * subset leaves the content after the DOCTYPE to the parser; the content of an element decodes
	 * the text after its last child.
	 */
	@Test
	public void parserKeepsPITargetsTheContentAfterASubsetAndDecodesTrailingText() {
		String text = "<?xml-stylesheet href=\"s.css\"?><!DOCTYPE r [<!ENTITY e \"v\"><!-- c -->]><r><a/>x &amp; y</r>"; //$NON-NLS-1$
		XMLModelParser parser = new XMLModelParser(GrammarManager.getSymbolTable());
		parser.parse(new CharBuffer(null, text.toCharArray()));
		XMLNode[] nodes = parser.getDocument().getChildNodes();
		assertEquals("xml-stylesheet", nodes[0].getName()); //$NON-NLS-1$
		assertEquals(3, nodes.length);
		assertEquals("r", nodes[2].getName()); //$NON-NLS-1$
		assertEquals("x & y", XMLUtils.getContent((XMLElement) nodes[2])); //$NON-NLS-1$
	}

	/** Only the prefixes declared in the current context count as declared; xml and xmlns are built in. */
	@Test
	public void namespaceContextCountsOnlyDeclaredPrefixes() {
		NamespaceContextImpl context = new NamespaceContextImpl();
		context.reset();
		assertEquals(0, context.getDeclaredPrefixCount());
		context.declarePrefix("a", "urn:a"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(1, context.getDeclaredPrefixCount());
		assertEquals("a", context.getDeclaredPrefixAt(0)); //$NON-NLS-1$
	}

	/**
	 * A partitioner may resume at a line start inside a DOCTYPE (IPartitionTokenScanner); the
	 * scanner goes back to the DOCTYPE's start and still scans to the end of the given range.
	 */
	@Test
	public void partitionScannerResumedInsideADoctypeScansToTheRangeEnd() {
		String text = "<!DOCTYPE r [\n<!ENTITY e \"v\">\n]>\n<r a=\"1\"/>"; //$NON-NLS-1$
		IDocument document = new Document(text);
		XMLPartitionScanner scanner = new XMLPartitionScanner(null);
		int line = text.indexOf("<!ENTITY"); //$NON-NLS-1$
		scanner.setPartialRange(document, line, text.length() - line, "__xml_doctype", 0); //$NON-NLS-1$
		assertEquals(List.of("__xml_doctype:" + text.substring(0, text.indexOf("\n<r")), "__xml_tag:<r a=", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"__xml_attr_value:\"1\"", "__xml_tag:/>"), tokens(scanner, text)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Resumed inside an attribute value, the scanner ends the value at the quote that opened it. */
	@Test
	public void partitionScannerResumedInsideAValueEndsItAtItsQuote() {
		String text = "<r a='1\n\"2' b=\"3\"/>"; //$NON-NLS-1$
		XMLPartitionScanner scanner = new XMLPartitionScanner(null);
		int line = text.indexOf("\"2"); //$NON-NLS-1$
		scanner.setPartialRange(new Document(text), line, text.length() - line, "__xml_attr_value", text.indexOf('\'')); //$NON-NLS-1$
		assertEquals(List.of("__xml_attr_value:'1\n\"2'", "__xml_tag: b=", "__xml_attr_value:\"3\"", "__xml_tag:/>"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				tokens(scanner, text));
	}

	private static List<String> tokens(XMLPartitionScanner scanner, String text) {
		List<String> tokens = new ArrayList<>();
		for (IToken token = scanner.nextToken(); !token.isEOF(); token = scanner.nextToken())
			tokens.add(token.getData() + ":" + text.substring(scanner.getTokenOffset(), scanner.getTokenOffset() + scanner.getTokenLength())); //$NON-NLS-1$
		return tokens;
	}

	@Test
	public void dtdCollectsEntityValuesAndSystemEntities() {
		String text = "<!ENTITY a \"x\"><!-- <!ENTITY c \"no\"> --><?pi <!ENTITY d \"no\"> ?>" //$NON-NLS-1$
				+ "<!ENTITY % p 'y'><!ELEMENT r ANY><!ENTITY s SYSTEM \"s.dtd\">"; //$NON-NLS-1$
		DTD dtd = new DTD(new CharBuffer(null, text.toCharArray()));
		assertEquals("x", dtd.getValue("a")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("y", dtd.getValue("p")); //$NON-NLS-1$ //$NON-NLS-2$
		assertNull(dtd.getValue("c")); //$NON-NLS-1$
		assertNull(dtd.getValue("d")); //$NON-NLS-1$
		assertNull(dtd.getValue("s")); //$NON-NLS-1$
		assertEquals(List.of("s.dtd"), new ArrayList<Object>(dtd.getSystems())); //$NON-NLS-1$
	}
}
