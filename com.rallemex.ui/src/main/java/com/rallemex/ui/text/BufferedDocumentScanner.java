package com.rallemex.ui.text;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;

/**
 * Reads a range of a document through a refilling window of chars. At the end of the range
 * read() and peekChar() give -1 and nothing advances. Offsets are absolute in the document.
 */
public class BufferedDocumentScanner {
	private final char[] fBuffer;
	private IDocument fDocument;
	/** Document offset of fBuffer[0]. */
	private int fBufferOffset;
	private int fOffset;
	private int fRangeEnd;

	public BufferedDocumentScanner(int bufferSize) {
		fBuffer = new char[bufferSize];
	}

	public void setRange(IDocument document, int offset, int length) {
		fDocument = document;
		fOffset = offset;
		fRangeEnd = offset + length;
		fill(offset);
	}

	/** Loads the window at offset, which lies in the range. */
	private void fill(int offset) {
		fBufferOffset = offset;
		int length = Math.min(fBuffer.length, fRangeEnd - offset);
		try {
			fDocument.get(offset, length).getChars(0, length, fBuffer, 0);
		} catch (BadLocationException e) {
			fRangeEnd = offset;
		}
	}

	private boolean inWindow(int offset) {
		return offset >= fBufferOffset && offset < fBufferOffset + fBuffer.length && offset < fRangeEnd;
	}

	/** The char at offset, which lies in the range. */
	private int charAt(int offset) {
		if (!inWindow(offset))
			fill(offset);
		return offset < fRangeEnd ? fBuffer[offset - fBufferOffset] : -1;
	}

	public int read() {
		if (fOffset >= fRangeEnd)
			return -1;
		return charAt(fOffset++);
	}

	/** Same as read(). */
	public int scanChar() {
		return read();
	}

	public void unread() {
		fOffset--;
	}

	public int peekChar() {
		return fOffset < fRangeEnd ? charAt(fOffset) : -1;
	}

	public boolean skipChar(char c) {
		if (peekChar() != c)
			return false;
		fOffset++;
		return true;
	}

	/** Consumes s if the next chars equal it; otherwise consumes nothing. */
	public boolean skipString(String s) {
		int n = s.length();
		if (fOffset + n > fRangeEnd)
			return false;
		for (int i = 0; i < n; i++) {
			if (charAt(fOffset + i) != s.charAt(i))
				return false;
		}
		fOffset += n;
		return true;
	}

	/** The char at an absolute document offset, also outside the range; -1 outside the document. */
	public int getChar(int offset) {
		if (inWindow(offset))
			return fBuffer[offset - fBufferOffset];
		try {
			return fDocument.getChar(offset);
		} catch (BadLocationException e) {
			return -1;
		}
	}

	public int getOffset() {
		return fOffset;
	}
}
