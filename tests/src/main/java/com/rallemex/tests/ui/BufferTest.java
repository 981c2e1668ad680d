package com.rallemex.tests.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rallemex.buffer.CharBuffer;
import com.rallemex.buffer.IBufferReader;

import org.junit.Test;

/**
 * The buffer reader rules the XML parser rests on: -1 at the end of the reader's range without
 * advancing, all-or-nothing skips, absolute offsets.
 */
public class BufferTest {
	private final CharBuffer fBuffer = new CharBuffer(null, "<root>x</root>".toCharArray()); //$NON-NLS-1$

	@Test
	public void readerStopsAtItsRangeEndWithoutAdvancing() {
		IBufferReader reader = fBuffer.createReader(6, 1);
		assertEquals('x', reader.read());
		assertEquals(-1, reader.read());
		assertEquals(-1, reader.read());
		assertEquals(-1, reader.peek());
		assertEquals(7, reader.getOffset());
		reader.unread();
		assertEquals('x', reader.read());
	}

	@Test
	public void skipConsumesAllOrNothing() {
		IBufferReader reader = fBuffer.createReader();
		assertFalse(reader.skip("<?xml".toCharArray())); //$NON-NLS-1$
		assertEquals(0, reader.getOffset());
		assertTrue(reader.skip("<ro".toCharArray())); //$NON-NLS-1$
		assertEquals(3, reader.getOffset());
		// the match must lie inside the reader's range, not just the buffer
		reader = fBuffer.createReader(0, 3);
		assertFalse(reader.skip("<roo".toCharArray())); //$NON-NLS-1$
		assertEquals('<', reader.read());
	}
}
