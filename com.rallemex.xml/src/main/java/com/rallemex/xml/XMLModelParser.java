/*
 * Builds a tree of document, element, attribute, comment, processing-instruction, CDATA and
 * doctype nodes from a range of an IBuffer. It never stops on malformed input: each problem
 * becomes an XMLProblem with an offset and length, and scanning goes on in content state. parse()
 * runs a state loop. It scans text up to each '<', dispatches on the characters that follow, and
 * hands off to the scan methods, which consume the markup. Each node's NodeRegion gets its start
 * when the markup is recognised and its length once the scan returns. A namespace context is
 * pushed for every start tag and popped for empty tags or by the end-tag walk. reset() must run
 * before scanning, because it creates the symbol table that the name scanners intern into.
 */
package com.rallemex.xml;

import com.rallemex.buffer.IBuffer;
import com.rallemex.buffer.IBufferReader;
import com.rallemex.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.xerces.util.ShadowedSymbolTable;
import org.apache.xerces.util.SymbolTable;
import org.apache.xerces.xni.NamespaceContext;
import org.apache.xerces.xni.QName;

/**
 * A non-validating fragment parser for XML.
 */
public class XMLModelParser {

	// scanner states
	public static final int STATE_START_OF_MARKUP = 1;
	public static final int STATE_COMMENT = 2;
	public static final int STATE_PI = 3;
	public static final int STATE_DOCTYPE = 4;
	public static final int STATE_ROOT_ELEMENT = 6;
	public static final int STATE_CONTENT = 7;
	public static final int STATE_REFERENCE = 8;
	public static final int STATE_END_OF_INPUT = 13;
	public static final int STATE_TERMINATED = 14;
	public static final int STATE_CDATA = 15;
	public static final int STATE_TEXT_DECL = 16;

	private static final char[] XML = "<?xml".toCharArray(); //$NON-NLS-1$
	private static final char[] CDATA = "[CDATA[".toCharArray(); //$NON-NLS-1$
	private static final char[] DOCTYPE = "DOCTYPE".toCharArray(); //$NON-NLS-1$
	private static final char[] COMMENT = "--".toCharArray(); //$NON-NLS-1$
	private static final char[] PUBLIC = "PUBLIC".toCharArray(); //$NON-NLS-1$
	private static final char[] SYSTEM = "SYSTEM".toCharArray(); //$NON-NLS-1$

	protected XMLNode fCurrentNode;
	protected XMLDocument fDocument;
	/**
	 * Holds one of the STATE_ constants; parse() uses only STATE_CONTENT, STATE_START_OF_MARKUP,
	 * STATE_COMMENT, STATE_PI and STATE_CDATA.
	 */
	protected int fScannerState;
	/**
	 * Offset at which scanning stops; scanContent and the main loop compare reader offsets against
	 * it.
	 */
	protected int fEndPosition;

	protected boolean fStandalone;
	/**
	 * Becomes true after the first DOCTYPE or any start or end tag, so a later "<!DOCTYPE" is
	 * reported as "Invalid" instead of being scanned.
	 */
	protected boolean skipDoctypeScan;

	/**
	 * Optional table given to the constructor; reset() layers a per-parse table over it.
	 */
	protected SymbolTable refSymbolTable;
	protected SymbolTable fSymbolTable;
	/**
	 * Scratch QName that every scanQName call overwrites, so its fields must be read before the
	 * next name scan.
	 */
	protected QName fQName;
	protected List fProblems;
	/**
	 * Shared by scanName and scanQName; it starts at 256 characters and is doubled when a name
	 * fills it.
	 */
	protected char[] fNameBuffer;
	protected IBufferReader fScanner;
	protected NamespaceContext fNamespaceContext;

	public XMLModelParser() {
		this(null);
	}

	/**
	 * fSymbolTable is not created here; it stays null until reset(), which both parse methods call
	 * first.
	 */
	public XMLModelParser(SymbolTable symbolTable) {
		this.refSymbolTable = symbolTable;
		fQName = new QName();
		fProblems = new ArrayList();
		fNameBuffer = new char[256];
		// setup namespace binding
		fNamespaceContext = new NamespaceContextImpl();
	}

	public XMLDocument getDocument() {
		return fDocument;
	}

	/**
	 * Returns the list of problems found while parsing.
	 * 
	 * @return a list of problems
	 */
	public List getProblems() {
		return fProblems;
	}

	/**
	 * Convenience method to parse the document from the beginning.
	 */

	public void parse(IBuffer buffer) {
		// Parses the whole buffer with no fragment node, so only the namespace bindings declared
		// inside the text apply.
		parse(buffer, null, 0, buffer.getLength());
	}

	/**
	 * Parse the specified region
	 * 
	 * @param buffer
	 *            the buffer associated to the document
	 * @param fragmentNode
	 *            the fragment node containing this region, used to retrieve the
	 *            namespace context used when parsing.
	 * @param start
	 *            the start offset of the region to parse
	 * @param end
	 *            the end offset of the region to parse
	 */

	public void parse(IBuffer buffer, XMLNode fragmentNode, int start, int end) {
		// reset() comes first because it clears the problems and namespace bindings of any earlier
		// parse and creates the symbol table used below.
		reset();
		fEndPosition = end;
		fScannerState = STATE_CONTENT;
		fDocument = new XMLDocument();
		fCurrentNode = fDocument;
		fDocument.setBuffer(buffer);
		// The reader spans from start to the end of the buffer, not to end; the stop at end comes
		// from fEndPosition.
		fScanner = buffer.createReader(start, buffer.getLength() - start);

		// setup namespace binding
		if (fragmentNode != null) {
			// Seeds fNamespaceContext from fragmentNode so that prefixes in the region can resolve
			// to URIs declared outside it.
			XMLUtils.getNamespaceContext(fragmentNode, fSymbolTable,
					fNamespaceContext);
		}
		parse();
	}

	public void reset() {
		fDocument = null;
		fCurrentNode = null;
		fStandalone = false;
		skipDoctypeScan = false;

		// Without this, declarations from a previous parse would stay bound.
		fNamespaceContext.reset();

		if (fProblems.size() > 0) {
			fProblems.clear();
		}

		// use reference symbol table
		if (refSymbolTable == null) {
			// Without a reference table, each parse interns its names into a fresh table.
			fSymbolTable = new SymbolTable();
		} else {
			// Xerces' ShadowedSymbolTable looks names up in the reference table but adds new ones
			// only to itself, so parsing does not grow the shared table.
			fSymbolTable = new ShadowedSymbolTable(refSymbolTable);
		}
	}

	/**
	 * After dispose, the instance cannot be parsed again: reset() calls fNamespaceContext.reset()
	 * and fProblems.size() on fields this method sets to null.
	 */
	public void dispose() {
		if (fProblems != null) {
			fProblems.clear();
			fProblems = null;
		}
		if (fNamespaceContext != null) {
			fNamespaceContext.reset();
			fNamespaceContext = null;
		}
		fDocument = null;
		fCurrentNode = null;
		fSymbolTable = null;
		refSymbolTable = null;
		fNameBuffer = null;
	}

	protected void parse() {
		// An XML declaration is recognised only at reader offset 0, so a fragment parsed from a
		// later start never yields one.
		if (getOffset() == 0 && fScanner.skip(XML)) {
			XMLProcInst xmlDecl = new XMLProcInst();
			int nameStart = getOffset();
			// "<?xml" is already consumed, so the region is moved back to include it. The length
			// then grows by what scanPI or scanXMLDecl reads.
			NodeRegion region = new NodeRegion(nameStart - XML.length, XML.length);
			xmlDecl.setRegion(region);
			fCurrentNode.appendChild(xmlDecl);
			// scanPI's name scan needs a name start character, so it starts again at the "xml".
			if (XMLUtils.isValidNameChar(fScanner.peek())) {
				// Three unreads step back over "xml". For "<?xmlfoo ?>" the peek sees 'f', and
				// scanPI rereads "xmlfoo" as the target of an ordinary instruction; for "<?xml
				// version" the peek sees a space and scanXMLDecl runs.
				fScanner.unread();
				fScanner.unread();
				fScanner.unread();
				String piTarget = scanPI();
				xmlDecl.setName(piTarget);
			} else {
				scanXMLDecl(region.getStart());
				xmlDecl.setName("xml"); //$NON-NLS-1$
			}
			int nameEnd = getOffset();
			region.adjustLength(nameEnd - nameStart);
		}

		// The loop keeps running while a markup state is pending, even past fEndPosition, so
		// markup opened before the end is finished; in content state it stops at fEndPosition or
		// when scanContent returns -1.
		do {
			switch (fScannerState) {
			case STATE_COMMENT: {
				XMLComment comment = new XMLComment();
				int nameStart = getOffset();
				// 4 is the length of "<!--", which was consumed before this state was entered.
				NodeRegion region = new NodeRegion(nameStart - 4, 4);
				comment.setRegion(region);
				fCurrentNode.appendChild(comment);
				scanComment();
				int nameEnd = getOffset();
				region.adjustLength(nameEnd - nameStart);
				fScannerState = STATE_CONTENT;
				break;
			}
			case STATE_CONTENT: {
				int c = scanContent();
				if (c == '<') {
					fScannerState = STATE_START_OF_MARKUP;
				} else if (c == -1) {
					return;
				}
				break;
			}
			case STATE_START_OF_MARKUP: {
				if (fScanner.skip('!')) {
					// Minus 2 moves back over the "<!" already read, so problems and the doctype
					// region start at the '<'.
					int markupStart = getOffset() - 2;
					// A single '-' not followed by another falls through to the "Invalid" problem
					// below, as does any other text after "<!".
					if (fScanner.skip('-')) {
						if (fScanner.skip('-')) {
							// comment
							fScannerState = STATE_COMMENT;
							break;
						}
					} else if (fScanner.skip(CDATA)) {
						// cdata section
						fScannerState = STATE_CDATA;
						break;
					} else if (!skipDoctypeScan && fScanner.skip(DOCTYPE)) {
						skipDoctypeScan = true;
						scanDoctypeDecl(markupStart);
						fScannerState = STATE_CONTENT;
						break;
					}
					// The length covers only what was consumed since "<!", for example 3 for
					// "<!-x" because the 'x' was not read.
					handleProblem(markupStart, getOffset() - markupStart, "Invalid"); //$NON-NLS-1$
					fScannerState = STATE_CONTENT;
				} else if (fScanner.skip('?')) {
					fScannerState = STATE_PI;
				} else if (fScanner.skip('/')) {
					// Minus 2 covers the "</" already read.
					int markupStart = getOffset() - 2;
					if (scanQName(fQName)) {
						skipSpaces();

						NodeRegion region = new NodeRegion(markupStart,
								getOffset() - markupStart);
						int offset = getOffset();
						fScannerState = STATE_CONTENT;

						// The character after the name is always consumed here. A '<' means the
						// next markup has already begun, so the state goes straight to
						// STATE_START_OF_MARKUP without a content scan.
						switch (fScanner.read()) {
						case '>':
							// end of tag, well done :-)
							region.adjustLength(getOffset() - offset);
							break;
						case '<':
							// missing >
							handleProblem(region.getStart(), fQName.rawname
									.length() + 2, "Missing '>'"); //$NON-NLS-1$
							fScannerState = STATE_START_OF_MARKUP;
							break;
						default:
							// missing >
							handleProblem(region.getStart(), fQName.rawname
									.length() + 2, "Missing '>'"); //$NON-NLS-1$

							break;
						}

						// Walks up from the current node through the enclosing elements, counting
						// each one as closed. For "<a><b></a>" the match is a at count 2: both
						// contexts are popped and the current node becomes a's parent, so b keeps
						// no end-tag region.
						int popCount = 0;
						boolean found = false;
						XMLNode temp = fCurrentNode;
						String prefix = fQName.prefix != null ? fQName.prefix
								: XMLConstants.EMPTY_STRING;
						// The end tag's prefix is resolved before any context is popped, that is,
						// in the scope of the innermost open element.
						String namespace = fNamespaceContext.getURI(prefix);
						// walk up the open element nodes
						while (temp != null && temp.getNodeType() == XMLNode.ELEMENT_NODE) {
							popCount++;
							if (StringUtils.equals(fQName.rawname, temp.getName())
									&& StringUtils.equals(namespace, temp.getNamespace())) {
								// we have a match
								found = true;
								XMLElement element = (XMLElement) temp;
								element.setEndTagRegion(region);
								fCurrentNode = element.getParent();
								// remove namespace declarations
								while (popCount > 0) {
									fNamespaceContext.popContext();
									--popCount;
								}
								break;
							}
							temp = temp.getParent();
						}
						// An end tag with no matching open element becomes a separate element that
						// holds only an end-tag region; the current node and the namespace
						// contexts stay as they are.
						if (!found) {
							XMLElement element = new XMLElement();
							element.setName(fQName.rawname);
							element.setNamespace(namespace);
							element.setEndTagRegion(region);
							fCurrentNode.appendChild(element);
							skipDoctypeScan = true;
						}
					} else {
						// missing_name
						handleProblem(markupStart, 2, "Missing tag name"); //$NON-NLS-1$
						fScannerState = STATE_CONTENT;
					}
				} else if (XMLUtils.isValidNameStartChar(fScanner.peek())) {
					skipDoctypeScan = true;
					XMLElement element = new XMLElement();
					int nameStart = getOffset();
					// Minus 1 covers the '<'; the region then grows to the end of the start tag.
					NodeRegion region = new NodeRegion(nameStart - 1, 1);
					element.setStartTagRegion(region);
					fCurrentNode.appendChild(element);
					// The new element must be current before scanStartElement, which casts
					// fCurrentNode to XMLElement and attaches attributes to it.
					fCurrentNode = element;

					scanStartElement();

					region.adjustLength(getOffset() - nameStart);
					// An empty tag takes no children, so the parent becomes current again.
					if (element.isEmptyTag()) {
						fCurrentNode = element.getParent();
					}
					fScannerState = STATE_CONTENT;
				} else {
					// invalid char after <
					handleProblem(getOffset() - 1, 1, "Invalid character '<'"); //$NON-NLS-1$
					fScannerState = STATE_CONTENT;
				}
				break;
			}
			case STATE_PI: {
				XMLProcInst proc = new XMLProcInst();
				int nameStart = getOffset();
				// 2 is the length of "<?".
				NodeRegion region = new NodeRegion(nameStart - 2, 2);
				proc.setRegion(region);
				fCurrentNode.appendChild(proc);

				String target = scanPI();
				proc.setName(target);
				region.adjustLength(getOffset() - nameStart);
				fScannerState = STATE_CONTENT;
				break;
			}
			case STATE_CDATA: {
				XMLCDATA cdata = new XMLCDATA();
				int nameStart = getOffset();
				// 9 is the length of "<![CDATA[", which was consumed in STATE_START_OF_MARKUP.
				NodeRegion region = new NodeRegion(nameStart - 9, 9);
				cdata.setRegion(region);
				fCurrentNode.appendChild(cdata);

				boolean terminated = scanCDATA();
				cdata.setClosed(terminated);

				region.adjustLength(getOffset() - nameStart);
				fScannerState = STATE_CONTENT;
				break;
			}
			}
		} while (fScannerState != STATE_CONTENT || getOffset() < fEndPosition);
	}

	protected int getOffset() {
		return fScanner.getOffset();
	}

	protected void handleProblem(INodeRegion region, String message) {
		handleProblem(region.getStart(), region.getLength(), message);
	}

	protected void handleProblem(int offset, int length, String message) {
		// A problem with zero or negative length is dropped without a trace.
		if (length > 0) {
			XMLProblem problem = new XMLProblem(message,
					1, offset, length, -1);
			fProblems.add(problem);
		}
	}

	/**
	 * Scans a comment.
	 * 
	 * <p>
	 * <blockquote>
	 * 
	 * <pre>
	 * [15] Comment ::= '&lt;!--' ((Char - '-') | ('-' (Char - '-')))* '--&gt;'
	 * </pre>
	 * 
	 * </blockquote>
	 * 
	 */
	protected void scanComment() {
		int c;
		int startOffset = getOffset();
		// previous and previous2 hold the last two characters read, so the loop ends just after
		// "-->"; a lone "--" inside the text does not end it.
		int previous = -1;
		int previous2 = -1;
		do {
			c = fScanner.read();
			if (c == '>' && previous == '-' && previous2 == '-') {
				break;
			}
			previous2 = previous;
			previous = c;
		} while (c != -1);
		if (c == -1) {
			// An unclosed comment is reported on its 4-character "<!--" opener and runs to the end
			// of input.
			handleProblem(startOffset - 4, 4, "Comment is not closed"); //$NON-NLS-1$
		}
	}

	/**
	 * Scans a CDATA section.
	 */
	protected boolean scanCDATA() {
		int previous = -1;
		int previous2 = -1;

		int startOffset = getOffset();
		int c;
		do {
			c = fScanner.read();
			// Returns true just after "]]>"; the region in parse() then covers it.
			if (c == '>' && previous == ']' && previous2 == ']') {
				return true;
			}
			previous2 = previous;
			previous = c;
		} while (c != -1);
		// At end of input the problem is placed on the 9-character "<![CDATA[" opener and false is
		// returned, so the node is marked not closed.
		handleProblem(startOffset - 9, 9, "CDATA is not closed"); //$NON-NLS-1$
		return false;
	}

	/**
	 * Scans name
	 * 
	 * <p>
	 * <blockquote>
	 * 
	 * <pre>
	 * [5]  Name	 ::=   NameStartChar (NameChar)*
	 * [6] Names	 ::= Name (#x20 Name)*
	 * [7] Nmtoken ::= (NameChar)+ 
	 * </pre>
	 * 
	 * </blockquote>
	 */
	protected String scanName() {
		int count = 0;
		// Only peeks first, so when the first character cannot start a name nothing is consumed
		// and null is returned.
		int c = fScanner.peek();
		if (XMLUtils.isValidNameStartChar(c)) {
			fScanner.read();
			// handle valid chars
			fNameBuffer[count++] = (char) c;

			do {
				c = fScanner.peek();
				if (XMLUtils.isValidNameChar(c)) {
					fScanner.read();
					// handle valid chars
					if (count == fNameBuffer.length) {
						// Doubles the buffer when it is full, for example from 256 to 512
						// characters, keeping what is already in it.
						char[] tmp = new char[count << 1];
						System.arraycopy(fNameBuffer, 0, tmp, 0, count);
						fNameBuffer = tmp;
					}
					fNameBuffer[count++] = (char) c;
				} else {
					break;
				}
			} while (true);
		}

		if (count > 0) {
			// Returns the interned string for the scanned name.
			return fSymbolTable.addSymbol(fNameBuffer, 0, count);
		}
		return null;
	}

	/**
	 * Scans a qualified name.
	 */
	protected boolean scanQName(QName qname) {
		int c;
		int count = 0;
		int c0 = fScanner.peek();
		// Index of the first ':' in the buffer. A second colon ends the name without being
		// consumed, so "a:b:c" gives raw name "a:b" and leaves ":c".
		int colon = -1;
		if (XMLUtils.isValidNameStartChar(c0)) {
			fScanner.read();
			// handle valid chars
			fNameBuffer[count++] = (char) c0;

			do {
				c = fScanner.peek();
				if (XMLUtils.isValidNameChar(c)) {
					// handle valid chars
					if (c == ':') {
						if (colon != -1) {
							break;
						}
						colon = count;
					}
					fScanner.read();
					if (count == fNameBuffer.length) {
						char[] tmp = new char[count << 1];
						System.arraycopy(fNameBuffer, 0, tmp, 0, count);
						fNameBuffer = tmp;
					}
					fNameBuffer[count++] = (char) c;
				} else {
					break;
				}
			} while (true);
		}

		if (count > 0) {
			String prefix = null;
			String localpart = null;
			String rawname = fSymbolTable.addSymbol(fNameBuffer, 0, count);
			if (colon != -1) {
				int len = colon;
				prefix = fSymbolTable.addSymbol(fNameBuffer, 0, len);
				// For "x:y", colon is 1 and count is 3: prefix takes 1 character, "x", and
				// localpart takes 3 - 1 - 1 = 1 character from index 2, "y".
				len = count - colon - 1;
				localpart = fSymbolTable.addSymbol(fNameBuffer, colon + 1, len);
			} else {
				localpart = rawname;
			}
			// The URI is left null; callers resolve namespaces against fNamespaceContext later.
			qname.setValues(prefix, localpart, rawname, null);
			return true;
		}
		return false;
	}

	protected String scanPI() {
		// The target may be null when no name follows "<?"; the rest is skipped through "?>" or
		// end of input, and no problem is reported if "?>" is missing.
		String name = scanName();
		// scan for content
		int c;
		int previous = -1;
		do {
			c = fScanner.read();
			if (c == '>' && previous == '?') {
				break;
			}
			previous = c;
		} while (c != -1);
		return name;
	}

	protected int scanContent() {
		int c;
		// offset is kept in step with the reader so it can be checked against fEndPosition without
		// calling getOffset on every character.
		int offset = getOffset();
		do {
			c = fScanner.read();
			offset++;
			if (c == '<') {
				// offset is just past the '<'. With fEndPosition 10, a '<' at offset 9
				// makes offset 10, so it is unread and the parse ends without opening that markup.
				if (offset >= fEndPosition) {
					fScanner.unread();
				}
				break;
			}
		} while (c != -1);
		// Returns -1 both at end of input and when the '<' lies at or past fEndPosition; either
		// way parse() ends.
		return offset >= fEndPosition ? -1 : c;
	}

	/**
	 * Skips white space.
	 * 
	 * <p>
	 * <blockquote>
	 * 
	 * <pre>
	 * [3] S ::= (#x20 | #x9 | #xD | #xA)+
	 * </pre>
	 * 
	 * </blockquote>
	 * 
	 * @return True if white space characters were skipped.
	 */
	protected boolean skipSpaces() {
		int first = fScanner.read();
		if (XMLUtils.isSpace(first)) {
			int c = first;
			do {
				c = fScanner.read();
				if (c == -1)
					return true;
			} while (XMLUtils.isSpace(c));
			// Puts back the first non-space character so the caller can peek at it.
			fScanner.unread();
			return true;
		} else if (first != -1) {
			fScanner.unread();
		}
		return false;
	}

	protected String scanLiteral() {
		String content = null;
		int c = fScanner.peek();
		if (c == '\'' || c == '\"') {
			fScanner.read();
			int quote = c;
			StringBuffer ret = new StringBuffer();
			do {
				c = fScanner.read();
				// A '<' also ends the literal, as a guard against a missing closing quote running
				// into the next markup.
				if (c == quote || c == '<' || c == -1) {
					break;
				}
				ret.append((char) c);
			} while (true);

			// An empty literal such as version="" gives null, the same as no literal at all.
			if (ret.length() > 0) {
				content = ret.toString();
			}
		}
		return content;
	}

	protected void scanXMLDecl(int offset) {
		skipSpaces();
		int c = fScanner.peek();
		// Reads pseudo-attributes until '?' or end of input; names other than version, encoding
		// and standalone are ignored, and standalone counts only for the value "yes".
		while (c != -1 && c != '?') {
			String name = scanName();
			if (name == null) {
				// When no name can start here, skips characters up to the next name-start
				// character or end of input, so the loop can go on after stray text.
				do {
					c = fScanner.peek();
					if (c == -1 || XMLUtils.isValidNameStartChar(c)) {
						break;
					}
					fScanner.read();
				} while (true);
			} else {
				skipSpaces();
				if (fScanner.skip('=')) {
					skipSpaces();
					String value = scanLiteral();
					if ("version".equals(name)) { //$NON-NLS-1$
						fDocument.setVersion(value);
					} else if ("encoding".equals(name)) { //$NON-NLS-1$
						fDocument.setEncoding(value);
					} else if ("standalone".equals(name) //$NON-NLS-1$
							&& "yes".equals(value)) { //$NON-NLS-1$
						fStandalone = true;
					}
				}
				skipSpaces();
			}
			c = fScanner.peek();
		}
		// Expects "?>" and reports "missing '>'" from the start of "<?xml" to the current offset
		// if either character is absent.
		if (fScanner.skip('?')) {
			if (!fScanner.skip('>')) {
				handleProblem(offset, getOffset() - offset, "missing '>'"); //$NON-NLS-1$
			}
		} else {
			handleProblem(offset, getOffset() - offset, "missing '>'"); //$NON-NLS-1$
		}
	}

	protected void scanExternalID(XMLDocType doctype) {
		String systemId = null;
		String publicId = null;

		int startOffset = getOffset();
		// PUBLIC takes a space and a public literal, followed by a system literal that may be
		// omitted; SYSTEM takes a space and a system literal. With neither keyword, both ids are
		// set to null.
		if (fScanner.skip(PUBLIC)) {
			if (!skipSpaces()) {
				handleProblem(startOffset, getOffset() - startOffset, "Missing space"); //$NON-NLS-1$
			}
			publicId = scanLiteral();
			if (publicId == null) {
				// missing publicId
				handleProblem(startOffset, getOffset() - startOffset,
						"Missing public id"); //$NON-NLS-1$
			} else {
				if (!skipSpaces()) {
					handleProblem(getOffset() - 1, 1, "Missing space"); //$NON-NLS-1$
				}
				systemId = scanLiteral();
			}
		} else if (fScanner.skip(SYSTEM)) {
			if (!skipSpaces()) {
				// missing space
				handleProblem(startOffset, getOffset() - startOffset,
						"Missing space"); //$NON-NLS-1$
			}
			systemId = scanLiteral();
		}

		if (doctype != null) {
			doctype.setPublicId(publicId);
			doctype.setSystemId(systemId);
		}
	}

	/**
	 * Returns the text of an attribute value region without its quotes.
	 */
	protected String getValue(INodeRegion region, int offset) {
		String value = XMLConstants.EMPTY_STRING;
		if (region != null) {
			// Attribute regions are stored relative to the start tag, so offset turns them back
			// into reader offsets.
			int start = region.getStart() + offset;
			int end = region.getEnd() + offset;
			// If the first and last characters match, as in the quotes of "'abc'", both are
			// stripped; otherwise only the opening quote is dropped, which covers an unclosed
			// value.
			if (fScanner.get(start) == fScanner.get(end - 1)) {
				start++;
				end--;
			} else {
				start++;
			}
			value = fScanner.get(start, end - start);
			if (value == null) {
				value = XMLConstants.EMPTY_STRING;
			}
		}
		return value;
	}

	protected boolean scanAttribute(int offset) {
		// attr start
		boolean ensureQuote = true;
		int start = getOffset();

		// attr name
		scanQName(fQName);
		XMLElement element = (XMLElement) fCurrentNode;
		XMLAttr attr;
		// Regions are kept relative to the start tag by subtracting offset.
		NodeRegion region = new NodeRegion(start - offset, getOffset() - start);
		attr = new XMLAttr();
		attr.setName(fQName.rawname);
		attr.setNameRegion(region);
		element.appendAttribute(attr);

		// attr equal
		skipSpaces();
		if (!fScanner.skip('=')) {
			// put an error and return
			handleProblem(start, getOffset() - start, "Missing '='"); //$NON-NLS-1$
			// A missing '=' or quote returns true, so the caller goes on with the next attribute.
			return ensureQuote;
		}
		int equal = getOffset();
		attr.setEqualOffset(equal - offset);
		// attr value
		skipSpaces();
		int c = fScanner.peek();
		int quote;
		if (c == '\'' || c == '\"') {
			fScanner.read();
			quote = c;
		} else {
			// put an error and return
			handleProblem(start, getOffset() - start, "Missing quote"); //$NON-NLS-1$
			return ensureQuote;
		}

		int contentStart = getOffset();
		// The value region starts at the opening quote and then grows to cover the content and the
		// closing quote.
		INodeRegion contentRegion = new NodeRegion(contentStart - offset - 1, 1);
		attr.setValueRegion(contentRegion);

		do {
			c = fScanner.read();
			if (c == quote) {
				break;
			}
			if (c == '<') {
				handleProblem(contentStart, getOffset() - contentStart,
						"Missing closing quote"); //$NON-NLS-1$
				ensureQuote = false;
				// The '<' is put back so that parse() opens the next markup.
				fScanner.unread();
				break;
			}
			if (c == -1) {
				handleProblem(contentStart, getOffset() - contentStart,
						"Missing closing quote"); //$NON-NLS-1$
				ensureQuote = false;
				break;
			}
		} while (true);
		contentRegion.adjustLength(getOffset() - contentStart);

		if (contentRegion.getLength() > 0) {
			// A bare xmlns attribute declares the default namespace; an empty value binds it to
			// null.
			if (XMLConstants.PREFIX_XMLNS.equals(fQName.rawname)) {
				String uri = getValue(contentRegion, offset);
				fNamespaceContext.declarePrefix(XMLConstants.EMPTY_STRING,
						"".equals(uri) ? null : uri); //$NON-NLS-1$
			} else {
				String prefix = fQName.prefix != null ? fQName.prefix : XMLConstants.EMPTY_STRING;
				// declare namespace
				if (XMLConstants.PREFIX_XMLNS.equals(prefix)) {
					String declaredPrefix = fQName.localpart;
					String uri = getValue(contentRegion, offset);
					if (XMLConstants.PREFIX_XMLNS.equals(declaredPrefix)) {
						handleProblem(
										getOffset(),
										declaredPrefix.length(),
										new StringBuffer()
												.append("Cannot have \"") //$NON-NLS-1$
												.append(declaredPrefix)
												.append("\" as prefix.") //$NON-NLS-1$
												.toString());
					}
					if (XMLConstants.NS_XMLNS.equals(uri)) {
						// cannot bind a namespace to xmlns uri
						// TODO: add error here if necessary
					}
					if (XMLConstants.PREFIX_XML.equals(declaredPrefix)) {
						if (!XMLConstants.NS_XML.equals(uri)) {
							// only allow xml to be bound to
							// http://www.w3.org/XML/1998/namespace
							// TODO: add error here if necessary
						}
					} else {
						if (XMLConstants.NS_XML.equals(uri)) {
							// cannot bind a namespace to xml uri
							// TODO: add error here if necessary
						}
					}

					if (XMLConstants.PREFIX_XMLNS.equals(declaredPrefix)) declaredPrefix = XMLConstants.EMPTY_STRING;
					fNamespaceContext.declarePrefix(declaredPrefix,
							uri.length() == 0 ? null : uri);

				}
			}
		}
		return ensureQuote;
	}

	protected void scanStartElement() {
		boolean ensureClosingTag = false;
		XMLElement element = (XMLElement) fCurrentNode;

		// scan qname
		scanQName(fQName);

		element.setName(fQName.rawname);
		// The context is pushed before attributes so that xmlns declarations land in this
		// element's scope. It is popped below for empty tags, or by the end-tag walk otherwise.
		fNamespaceContext.pushContext();

		// scan attributes
		int offset = element.getStartTagRegion().getStart();
		int c = -1;
		// Set when the skip over stray characters stops on a character it has already peeked; the
		// next pass then uses c without skipping spaces or peeking again.
		boolean newAttr = false;
		do {
			if (!newAttr) {
				skipSpaces();
				c = fScanner.peek();
			}
			newAttr = false;

			if (c == '>') {
				ensureClosingTag = true;
				fScanner.read();
				break;
			} else if (c == '/') {
				fScanner.read();
				if (fScanner.skip('>')) {
					ensureClosingTag = true;
					element.setEmptyTag(true);
					break;
				} else {
					// invalid character
					handleProblem(getOffset() - 1, 1,
							"Invalid character '/'"); //$NON-NLS-1$
				}
			} else if (c == '<') break;
			else if (XMLUtils.isValidNameStartChar(c)) {
				// stop on an unclosed attribute value
				if (!scanAttribute(offset)) {
					break;
				}
			} else {
				// invalid char put an error
				int start = getOffset();
				do {
					fScanner.read();
					c = fScanner.peek();
					if (c == -1) {
						break;
					} else if (c == '<' || c == '/' || c == '>'
							|| XMLUtils.isValidNameStartChar(c)) {
						newAttr = true;
						break;
					}
				} while (true);
				handleProblem(start, getOffset() - start, "Invalid"); //$NON-NLS-1$
			}
		} while (c != -1);

		// attr namespace resolution
		int attrCount = element.getAttrCount();
		if (attrCount > 0) {
			XMLAttr[] attrs = element.getAttrs();
			for (int i = 0; i < attrCount; i++) {
				XMLAttr attr = attrs[i];
				String prefix = attr.getPrefix();
				if (prefix != null) {
					attr.setNamespace(fNamespaceContext.getURI(prefix));
				}
			}
		}

		// The element's own namespace is resolved after its xmlns attributes, so a declaration on
		// the same tag applies to it.
		String prefix = element.getPrefix();
		if (prefix == null) prefix = XMLConstants.EMPTY_STRING;
		element.setNamespace(fNamespaceContext.getURI(prefix));
		// An empty tag is never closed by an end tag, so its context is popped here.
		if (element.isEmptyTag()) {
			fNamespaceContext.popContext();
		}

		if (!ensureClosingTag) {
			// The problem spans the '<' and the element name; for "<abc" with no '>' it covers 4
			// characters.
			handleProblem(element.getStartTagRegion().getStart(), element
					.getName().length() + 1, "Missing '>'"); //$NON-NLS-1$
		}
	}

	/**
	 * Skips to a '>' that is outside quotes. With checkTag set, a '<' inside quotes is just
	 * content; without it, a '<' always stops the scan and is put back.
	 */
	protected void scanDecl(boolean checkTag) {
		int quoteChar = -1;
		int c;
		do {
			c = fScanner.read();
			switch (c) {
			case '>': {
				if (quoteChar != -1) break;
				return;
			}
			case '<': {
				if (checkTag) {
					if (quoteChar == -1) {
						fScanner.unread();
						return;
					}
					break;
				} else {
					fScanner.unread();
					return;
				}
			}
			case '\'':
			case '"': {
				if (quoteChar == -1) {
					quoteChar = c;
				} else if (quoteChar == c) {
					quoteChar = -1;
				}
				break;
			}
			default:
				break;
			}
		} while (c != -1);
	}

	protected void scanDoctypeDecl(int startOffset) {
		XMLDocType doctype = new XMLDocType();

		skipSpaces();
		String name = scanName();
		if (name == null) {
			// 9 is the length of "<!DOCTYPE".
			handleProblem(startOffset, 9, "Missing root name"); //$NON-NLS-1$
		} else {
			doctype.setName(name);
		}
		// An external ID is only looked for when whitespace follows the root name.
		if (skipSpaces()) {
			scanExternalID(doctype);
			skipSpaces();
		}
		if (fScanner.skip('[')) {
			int internalSubset = fScanner.getOffset();
			doctype.setInternalSubsetStart(internalSubset);
			int c;
			do {
				c = fScanner.read();
				// Nested comments, declarations and instructions are consumed whole, so a ']'
				// inside them does not end the subset.
				if (c == '<') {
					if (fScanner.skip('!')) {
						if (fScanner.skip(COMMENT)) {
							scanComment();
						} else {
							scanDecl(true);
						}
					} else if (fScanner.skip('?')) {
						scanPI();
					}
				} else if (c == ']') {
					// Set just past the ']'. For a subset starting at 20 with ']' at 30 this gives
					// 31, so the stored length of 11 includes the ']'.
					internalSubset = fScanner.getOffset();
					boolean terminated = false;
					do {
						c = fScanner.read();
						if (c == '>') {
							terminated = true;
							break;
						} else if (c == '<') {
							fScanner.unread();
							terminated = true;
							break;
						}
					} while (c != -1);

					if (terminated) break;
				}
			} while (c != -1);

			// If no ']' was found, the subset length is left unset.
			if (internalSubset > doctype.getInternalSubsetStart()) {
				doctype.setInternalSubsetLength(internalSubset
						- doctype.getInternalSubsetStart());
			}
		} else {
			scanDecl(false);
		}

		// The region runs from the "<!" to the current reader position, past the closing '>' when
		// there is one.
		doctype.setRegion(new NodeRegion(startOffset, fScanner.getOffset()
				- startOffset));
		fCurrentNode.appendChild(doctype);
	}
}
