package com.rallemex.buffer;

/**
 * Sequential reader over a range of an IBuffer. At the end of the range read() and peek() give -1
 * and read() does not advance. Offsets are absolute in the buffer.
 */
public interface IBufferReader {
	/** The next char, consumed; -1 at the end. */
	int read();

	/** The next char, not consumed; -1 at the end. */
	int peek();

	/** Steps back one char. */
	void unread();

	/** Consumes c if it is the next char. */
	boolean skip(char c);

	/** Consumes s if the next chars equal it; otherwise consumes nothing. */
	boolean skip(char[] s);

	/** Absolute buffer offset of the next char. */
	int getOffset();

	/** See {@link IBuffer#get(int)}. */
	char get(int offset);

	/** See {@link IBuffer#get(int, int)}. */
	String get(int offset, int length);
}
