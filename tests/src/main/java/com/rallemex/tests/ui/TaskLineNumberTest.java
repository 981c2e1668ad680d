package com.rallemex.tests.ui;

import static org.junit.Assert.assertEquals;

import com.rallemex.ui.tasks.AbstractTaskScanner;
import com.rallemex.ui.tasks.Options;
import com.rallemex.ui.tasks.Task;

import org.eclipse.core.resources.IFile;
import org.junit.Test;

/**
 * The 1-based line of a task from the offsets of the line ends: a line end belongs to its own
 * line, and a text without line ends is one line.
 */
public class TaskLineNumberTest extends AbstractTaskScanner {

	public Task[] scan(IFile file, Options options) {
		return null;
	}

	@Test
	public void binarySearchOverLineEnds() {
		// "abcd\nefgh\nij": line ends at 4 and 9
		int[] ends = { 4, 9 };
		assertEquals(1, getLineNumber(0, ends, 0, 1));
		assertEquals(1, getLineNumber(4, ends, 0, 1));
		assertEquals(2, getLineNumber(5, ends, 0, 1));
		assertEquals(2, getLineNumber(9, ends, 0, 1));
		assertEquals(3, getLineNumber(11, ends, 0, 1));
	}

	@Test
	public void noLineEndsIsLineOne() {
		assertEquals(1, getLineNumber(7, new int[0], 0, -1));
	}
}
