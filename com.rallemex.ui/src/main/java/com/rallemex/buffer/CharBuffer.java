/*
 * Serves text from a char array by offset lookups and through readers. Each Reader is an inner
 * instance with its own cursor and exclusive end over the same fChars, so readers advance
 * independently of each other.
 */
package com.rallemex.buffer;

import org.eclipse.core.runtime.IPath;

/**
 * An IBuffer over a char array, which it does not copy.
 */
public class CharBuffer implements IBuffer {
	private final IPath fPath;
	private final char[] fChars;

	public CharBuffer(IPath path, char[] chars) {
		fPath = path;
		fChars = chars;
	}

	public int getLength() {
		return fChars.length;
	}

	public IPath getPath() {
		return fPath;
	}

	public char get(int offset) {
		// Offsets outside the array, negative ones included, give the char 0 instead of throwing.
		return offset >= 0 && offset < fChars.length ? fChars[offset] : 0;
	}

	public String get(int offset, int length) {
		// The range must lie inside the array; with 10 chars, get(8, 2) returns the last two chars
		// while get(8, 3) returns null.
		if (offset < 0 || length < 0 || offset + length > fChars.length)
			return null;
		return new String(fChars, offset, length);
	}

	public IBufferReader createReader() {
		return new Reader(0, fChars.length);
	}

	public IBufferReader createReader(int start, int length) {
		// The reader keeps an exclusive end, so start 4 and length 3 read offsets 4, 5 and 6 and
		// then give -1.
		return new Reader(start, start + length);
	}

	private class Reader implements IBufferReader {
		private int fOffset;
		private final int fEnd;

		Reader(int start, int end) {
			fOffset = start;
			fEnd = end;
		}

		public int read() {
			// At the end fOffset is not incremented, so repeated reads keep giving -1.
			return fOffset < fEnd ? fChars[fOffset++] : -1;
		}

		public int peek() {
			return fOffset < fEnd ? fChars[fOffset] : -1;
		}

		public void unread() {
			fOffset--;
		}

		public boolean skip(char c) {
			if (peek() != c)
				return false;
			fOffset++;
			return true;
		}

		public boolean skip(char[] s) {
			// The length check comes first so the loop never indexes past the range; a mismatch
			// returns before fOffset moves, so nothing is consumed.
			if (fOffset + s.length > fEnd)
				return false;
			for (int i = 0; i < s.length; i++) {
				if (fChars[fOffset + i] != s[i])
					return false;
			}
			fOffset += s.length;
			return true;
		}

		public int getOffset() {
			return fOffset;
		}

		public char get(int offset) {
			return CharBuffer.this.get(offset);
		}

		public String get(int offset, int length) {
			return CharBuffer.this.get(offset, length);
		}
	}
}
