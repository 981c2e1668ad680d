/*
 * Re-indents an XML text document from its parsed node tree. format walks the tree in document
 * order without recursion, and an IntStack holds the child index at which to resume in each
 * ancestor. Each start tag, end tag and other node goes to startTag, endTag or indent. Those
 * methods track the current text line in fLineStart, fLineEnd and fCurrentLine, build the wanted
 * leading whitespace in the shared fIndent buffer (fCount chars in use) and queue CodeEdits in
 * fEdits. apply then replays the edits in the order they were recorded, so they must arrive with
 * ascending offsets that do not overlap; setDocument has to be called before format.
 */
package com.rallemex.xml.internal.text;

import com.rallemex.util.IntStack;
import com.rallemex.xml.INodeRegion;
import com.rallemex.xml.PositionInfo;
import com.rallemex.xml.XMLDocument;
import com.rallemex.xml.XMLElement;
import com.rallemex.xml.XMLNode;
import com.rallemex.xml.XMLUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.TextUtilities;

public class XMLFormatter {
	protected static final char[] UNIX = new char[] {'\n'};

	/**
	 * Inserted by newLine before the indentation; setDocument replaces it with the document's
	 * default delimiter.
	 */
	protected char[] fLineDelimiter = UNIX;
	/**
	 * Offset where formatting ends: a region starting at or past it makes startTag, endTag and
	 * indent return true, which stops the walk.
	 */
	protected int fStop;
	/**
	 * Start and end offsets of the current line as set by reset; the end excludes the line
	 * delimiter, so offsets below fLineEnd count as on the current line.
	 */
	protected int fLineStart;
	protected int fLineEnd;
	/**
	 * Cached line number of fLineStart, -1 until getCurrentLine computes it after a reset.
	 */
	protected int fCurrentLine;
	/**
	 * Columns per indent unit and per tab; at 0 or less fillIndent adds nothing, so re-indented
	 * lines lose their leading whitespace.
	 */
	protected int fTabSize;
	protected boolean fUsingTab;
	/**
	 * Scratch buffer for the wanted whitespace; only its first fCount chars are in use, and
	 * ensureCapacity grows it.
	 */
	protected char[] fIndent = new char[80];
	protected int fCount;
	protected IDocument fDocument;
	/**
	 * CodeEdits queued in document order; apply empties it.
	 */
	protected List fEdits = new ArrayList();

	public IDocument getDocument() {
		return fDocument;
	}

	public void setDocument (IDocument document) {
		fDocument = document;

		// Keeps the current delimiter when the document reports none or an empty one.
		String delim = TextUtilities.getDefaultLineDelimiter(document);
		if (delim != null && delim.length() > 0) {
			fLineDelimiter = delim.toCharArray();
		}
	}

	public boolean isUsingTab() {
		return fUsingTab;
	}

	public void setUsingTab (boolean flag) {
		fUsingTab = flag;
	}

	public int getTabSize() {
		return fTabSize;
	}

	public void setTabSize (int size) {
		fTabSize = size;
	}

	/**
	 * A length of 0, or one equal to the whole document, formats everything; otherwise the walk
	 * starts at the node PositionInfo finds at offset and stops at the first region starting at or
	 * past offset + length.
	 */
	public void format (XMLDocument node, int offset, int length) throws BadLocationException {
		IntStack stack = new IntStack();
		// Starts at -1 because the loop adds one each time it enters a node's children, so the
		// document's children sit at level 0.
		int level = -1;
		int index = 0;
		XMLNode p = node;
		// No line is current yet, as on the first run.
		fLineEnd = 0;

		if (length == 0 || length == fDocument.getLength()) {
			fStop = fDocument.getLength();
		} else {
			fStop = offset + length;
			PositionInfo info = new PositionInfo();
			XMLUtils.findNode(node, offset, info);

			level = info.getLevel();
			// IN_START_TAG lowers the level by one and then shares the default branch, which resumes
			// in the parent at info.index; TEXT_NODE and IN_END_TAG work inside the found node
			// itself.
			switch (info.nodeType) {
				case XMLNode.IN_START_TAG:
					level--;
					// falls through
				default:
					p = info.node.getParent();
					index = info.index;
					break;

				case XMLNode.TEXT_NODE:
					p = info.node;
					index = info.index;
					break;

				case XMLNode.IN_END_TAG:
					p = info.node;
					index = p.getChildrenCount();
					break;
			}

			// Seeds the stack with each ancestor's child index plus one, so that after the found
			// node's parent is done the climb resumes after each enclosing ancestor in turn.
			if (level > 0) {
				int[] n = info.getIndices();
				for (int i = 0; i < level; i++) {
					stack.push(n[i] + 1);
				}
			}
			// Offsets the increment the loop applies when it enters p's children.
			level--;
		}

		loop:
		while (p != null) {
			int count = p.getChildrenCount();

			if (count > 0) {
				level++;
				XMLNode[] a = p.getChildren();

				for (int i = index; i < count; i++) {
					XMLNode child = a[i];
					if (XMLNode.ELEMENT_NODE == child.getNodeType()) {
						XMLElement e = (XMLElement)child;

						if (startTag(e, level)) {
							break;
						}
						if (!e.isEmptyTag()) {
							// A subclass may return true to mark the element as handled, which
							// skips its children and its end tag.
							if (formatScript(e, level)) {
								continue;
							}
						}
					} else {
						// CDATA sections are indented one level out from their siblings.
						if (indent(child, (XMLNode.CDATA_NODE == child.getNodeType()) ? level - 1 : level)) {
							break loop;
						}
					}

					// Descends depth first: remembers the next sibling's index and restarts the
					// outer loop on the child.
					if (child.getChildrenCount() > 0) {
						stack.push(i + 1);
						p = child;
						index = 0;
						continue loop;
					}

					if (XMLNode.ELEMENT_NODE == child.getNodeType()) {
						XMLElement e = (XMLElement)child;
						if (!e.isEmptyTag()) {
							if (endTag(e, level)) {
								break;
							}
						}
					}
				}
				level--;
			}

			// Closes p once its children are done; the document node is not an element and gets no
			// end tag.
			if (XMLNode.ELEMENT_NODE == p.getNodeType()) {
				XMLElement e = (XMLElement)p;
				if (!e.isEmptyTag()) {
					if (endTag(e, level)) {
						break loop;
					}
				}
			}

			// An empty stack means p is the top of the walk, so no ancestor remains to resume.
			if (stack.size() == 0) {
				break;
			}

			level--;
			p = p.getParent();
			index = stack.pop();
			if (p == null) {
				break;
			}
		}

		// The walk only records edits; the document changes here.
		apply(fDocument);
	}

	protected boolean formatScript (XMLElement e, int level) throws BadLocationException {
		return false;
	}

	/**
	 * Set line delimiter. If null, '\n' will be used as line delimiter.
	 *
	 * @param delim - the new line format
	 */
	public void setLineDelimiter (char[] delim) {
		if (delim == null) {
			fLineDelimiter = UNIX;
		} else {
			fLineDelimiter = delim;
		}
	}

	/**
	 * The first line is re-indented only when the node starts it. If the node runs past the
	 * current line, its later lines go one level deeper and the node's last line becomes current.
	 */
	protected boolean indent (XMLNode p, int level) throws BadLocationException {
		INodeRegion region = p.getRegion();
		if (null != region) {
			int start = region.getStart();
			if (start >= fStop) {
				return true;
			}

			if (start >= fLineEnd) {
				reset(start);
				indent(level);
			}

			int end = region.getEnd();
			if (end > fLineEnd) {
				int startLine = getCurrentLine();
				reset(end);
				indent(startLine + 1, level + 1, end, p.getNodeType());
			}
		}

		return false;
	}

	protected boolean startTag (XMLElement e, int level) throws BadLocationException {
		INodeRegion region = e.getStartTagRegion();
		if (null != region) {
			int start = region.getStart();
			if (start >= fStop) {
				return true;
			}

			// The tag follows other content on the current line, so a line break and indentation
			// are inserted before it.
			if (start < fLineEnd) {
				newLine(level, start);
			} else {
				reset(start);
				indent(level);
			}

			int end = region.getEnd();
			// For a start tag that spans lines, its later lines are indented one level deeper.
			if (end > fLineEnd) {
				int startLine = getCurrentLine();
				reset(end);
				indent(startLine + 1, level + 1, end, XMLNode.IN_START_TAG);
			}
		}

		return false;
	}

	protected boolean endTag (XMLElement e, int level) throws BadLocationException {
		INodeRegion region = e.getEndTagRegion();
		if (null != region) {
			int start = region.getStart();
			if (start >= fStop) {
				return true;
			}

			// A shared line is split only when the element's last child is an element, so an
			// element holding just text stays on one line.
			if (start < fLineEnd) {
				short type = 0;
				int count = e.getChildrenCount();
				if (count > 0) {
					XMLNode[] a = e.getChildren();
					type = a[count-1].getNodeType();
				}

				if (XMLNode.ELEMENT_NODE == type) {
					newLine(level, start);
				}
			} else {
				reset(start);
				// Re-indents only when nothing but spaces and tabs precede the end tag on its
				// line.
				if (findEndOfWhiteSpace(fLineStart, start) == start) {
					indent(level);
				}
			}
		}

		return false;
	}

	/**
	 * Returns the first offset in [offset, end) that is not a space or tab, or end when there is
	 * none.
	 */
	protected int findEndOfWhiteSpace (int offset, int end) throws BadLocationException {
		while (offset < end) {
			char c = fDocument.getChar(offset);
			switch (c) {
				case ' ':
				case '\t':
					offset++;
					break;

				default:
					return offset;
			}
		}

		return end;
	}

	/**
	 * Makes the line containing offset current and clears the cached line number.
	 */
	protected void reset (int offset) throws BadLocationException {
		fCurrentLine = -1;
		IRegion region = fDocument.getLineInformationOfOffset(offset);
		fLineStart = region.getOffset();
		fLineEnd = fLineStart + region.getLength();
	}

	protected int getCurrentLine() throws BadLocationException {
		if (fCurrentLine == -1) {
			fCurrentLine = fDocument.getLineOfOffset(fLineStart);
		}
		return fCurrentLine;
	}

	/**
	 * For IN_START_TAG, the lines before the last are indented at level. The last line is indented at
	 * level - 1 when it is blank up to end. Other types keep each line's indentation relative to
	 * the least-indented text line.
	 */
	protected void indent (int startLine, int level, int end, short type) throws BadLocationException {
		int endLine = getCurrentLine();

		if (XMLNode.IN_START_TAG == type) {
			for (int i = startLine; i < endLine; i++) {
				IRegion region = fDocument.getLineInformation(i);
				int start = region.getOffset();
				indent(level, start, start + region.getLength());
			}

			IRegion region = fDocument.getLineInformation(endLine);
			int offset = region.getOffset();
			if (findEndOfWhiteSpace(offset, end) == end) {
				indent(level - 1);
			} else {
				indent(level, offset, offset + region.getLength());
			}

			return;
		}

		// per line: indent width, line start, line end, flag for lines with text after indentation
		int pos = 0;
		int[] a = new int[(endLine - startLine + 1) * 4];
		for (int i = startLine; i <= endLine; i++) {
			IRegion region = fDocument.getLineInformation(i);
			int offset = region.getOffset();
			int offset2 = offset + region.getLength();

			int count = 0;
			if (fTabSize > 0) {
				char c = 0;
				for (int j = offset; j < offset2; j++) {
					c = fDocument.getChar(j);
					if (c == '\t') {
						count += fTabSize;
					} else if (c == ' ') {
						count++;
					} else {
						break;
					}
				}
				// Set only for lines that have some indentation followed by other text; empty,
				// blank or unindented lines stay out of the minimum.
				a[pos + 3] = (count != 0 && c != ' ' && c != '\t') ? 1 : 0;
			}
			a[pos++] = count;
			a[pos++] = offset;
			a[pos++] = offset2;
			pos++;
		}

		int prev = -1;
		int count = endLine - startLine + 1;
		// For CDATA: if text comes before the last three characters before end on the last line,
		// those characters later move to a new line at level - 1; otherwise the last line is left
		// out of the loops below and is indented at level - 1 afterwards.
		if (XMLNode.CDATA_NODE == type) {
			int p = a[a.length-3];
			if (findEndOfWhiteSpace(p, end) < end - 3) {
				prev = end - 3;
			} else {
				count--;
			}
		}

		if (fTabSize > 0) {
			int min = -1;

			for (int i = 0; i < count; i++) {
				pos = i * 4;
				if (a[pos + 3] > 0) {
					int n = a[pos];
					if (min == -1 || min > n) {
						min = n;
					}
				}
			}

			// With no flagged line, no line is changed.
			if (min != -1) {
				// Every flagged line shifts by the same number of units, so the least-indented one
				// lands on level and relative offsets are kept. Example: tab size 4, level 3,
				// widths 8 and 10: n = 3 - 2 = 1, giving 3 units, and 3 units plus 2 spaces.
				int n = level - min/fTabSize;
				for (int i = 0; i < count; i++) {
					fCount = 0;
					pos = i * 4;
					if (a[pos + 3] > 0) {
						int m = a[pos];
						fillIndent(m/fTabSize + n);
						m %= fTabSize;
						ensureCapacity(fCount + m);
						for (int j = 0; j < m; j++) {
							fIndent[fCount++] = ' ';
						}
					}
					// Also runs for unflagged lines with fCount 0, which strips any leading
					// whitespace there.
					createEdit(a[pos+1], a[pos+2]);
				}
			}
		} else {
			// Without a tab size fillIndent adds nothing, so this strips the leading whitespace of
			// each line.
			for (int i = 0; i < count; i++) {
				pos = i * 4;
				indent(level, a[pos+1], a[pos+2]);
			}
		}

		if (XMLNode.CDATA_NODE == type) {
			if (prev > 0) {
				newLine(level - 1, prev);
			} else {
				indent(level - 1, a[a.length-3], a[a.length-2]);
			}
		}
	}

	/**
	 * Grows fIndent to exactly capacity and keeps the first fCount chars.
	 */
	protected void ensureCapacity (int capacity) {
		if (fIndent.length < capacity) {
			if (fCount > 0) {
				char[] a = new char[capacity];
				System.arraycopy(fIndent, 0, a, 0, fCount);
				fIndent = a;
			} else {
				fIndent = new char[capacity];
			}
		}
	}

	protected void indent (int level) throws BadLocationException {
		indent(level, fLineStart, fLineEnd);
	}

	protected void indent (int level, int start, int end) throws BadLocationException {
		fCount = 0;
		fillIndent(level);
		createEdit(start, end);
	}

	/**
	 * Compares the leading spaces and tabs in [start, end) with the first fCount chars of fIndent
	 * and replaces only from the first difference. Example: existing tab then space, wanted two
	 * tabs: index 1 and offset 2, so the one char at start + 1 becomes a tab.
	 */
	protected void createEdit (int start, int end) throws BadLocationException {
		int offset = 0;
		int index = 0;
		boolean changed = false;

		loop:
		for (int i = start; i < end; i++) {
			char c = fDocument.getChar(i);
			switch (c) {
				case ' ':
				case '\t':
					break;

				default:
					break loop;
			}

			if (index < fCount && !changed) {
				if (c == fIndent[index]) {
					index++;
				} else {
					changed = true;
				}
			}
			offset++;
		}

		// The existing whitespace already matches exactly, so no edit is queued.
		if (!changed && offset == fCount) {
			return;
		}

		CodeEdit edit = new CodeEdit();
		edit.offset = index + start;
		edit.length = offset - index;
		// When the wanted whitespace is a prefix of the existing one, text stays null and the edit
		// only deletes.
		if (fCount > index) {
			edit.text = new String(fIndent, index, fCount - index);
		}
		fEdits.add(edit);
	}

	/**
	 * Queues an edit at start whose text is the line delimiter followed by level units of
	 * indentation; it sets no length.
	 */
	protected void newLine (int level, int start) {
		fCount = 0;
		for (int i = 0; i < fLineDelimiter.length; i++) {
			fIndent[fCount++] = fLineDelimiter[i];
		}
		fillIndent(level);

		if (fCount > 0) {
			CodeEdit edit = new CodeEdit();
			edit.offset = start;
			edit.text = new String(fIndent, 0, fCount);
			fEdits.add(edit);
		}
	}

	/**
	 * Appends level tabs, or level * fTabSize spaces, after fCount; for example level 2 with tab
	 * size 4 and spaces gives 8. A level or tab size of 0 or less adds nothing.
	 */
	protected void fillIndent (int level) {
		if (level > 0 && fTabSize > 0) {
			int capacity = fCount + (fUsingTab ? level : (level * fTabSize));
			ensureCapacity(capacity);

			if (fUsingTab) {
				for (int i = 0; i < level; i++) {
					fIndent[fCount++] = '\t';
				}
			} else {
				for (int i = 0; i < level; i++) {
					for (int j = 0; j < fTabSize; j++) {
						fIndent[fCount++] = ' ';
					}
				}
			}
		}
	}

	protected void apply(IDocument document) throws BadLocationException {
		if (0 == fEdits.size()) {
			return;
		}

		CodeEdit[] a = new CodeEdit[fEdits.size()];
		fEdits.toArray(a);
		fEdits.clear();

		CodeEdit edit;
		int offset = 0;
		Map map = null;

		// With many edits the document partitioners are detached during the replacements, and
		// finally reattaches them even if a replace fails.
		if (a.length > 20) {
			map = TextUtilities.removeDocumentPartitioners(document);
		}

		try {
			for (int i = 0; i < a.length; i++) {
				edit = a[i];
				document.replace(edit.offset + offset, edit.length, edit.text);
				// Edit offsets refer to the text before formatting, so each is shifted by the net
				// growth of all earlier edits. Example: 2 chars replaced by 1 at offset 10 make a
				// later edit recorded at 30 apply at 29.
				offset -= edit.length;
				if (edit.text != null) {
					offset += edit.text.length();
				}
			}
		} finally {
			if (map != null) {
				TextUtilities.addDocumentPartitioners(document, map);
			}
		}
	}
}
