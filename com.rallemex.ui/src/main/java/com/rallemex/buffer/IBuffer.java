package com.rallemex.buffer;

import org.eclipse.core.runtime.IPath;

/**
 * A read-only character buffer, optionally tied to a path.
 */
public interface IBuffer {
	int getLength();

	/** The path given at construction, or null. */
	IPath getPath();

	/** The char at offset, or 0 outside the buffer. */
	char get(int offset);

	/** The text of [offset, offset+length), or null when that is not inside the buffer. */
	String get(int offset, int length);

	/** A reader over the whole buffer. */
	IBufferReader createReader();

	/** A reader over [start, start+length) only. */
	IBufferReader createReader(int start, int length);
}
