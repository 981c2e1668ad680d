package com.rallemex.ui.tasks;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;

/**
 * Finds the tasks of a file. Scanners are contributed to the extension point
 * com.rallemex.ui.taskScanners; their tasks become the file's task markers.
 */
public abstract class AbstractTaskScanner {

	/** Returns the file's tasks, or null when there are none. */
	public abstract Task[] scan(IFile file, Options options) throws CoreException;

	/** The file's text decoded with its charset, or null when it cannot be read. */
	protected char[] getResourceContentsAsCharArray(IFile file) throws CoreException {
		try (InputStream in = file.getContents(true)) {
			return new String(in.readAllBytes(), file.getCharset()).toCharArray();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * The 1-based line of a position, by binary search over the offsets of the line ends from
	 * low to high; high == -1 (no line end) gives 1.
	 */
	protected int getLineNumber(int position, int[] lineEnds, int low, int high) {
		while (low <= high) {
			int mid = (low + high) >>> 1;
			if (position <= lineEnds[mid])
				high = mid - 1;
			else
				low = mid + 1;
		}
		return low + 1;
	}

	/** HIGH, NORMAL or LOW as a marker priority; null or anything else is NORMAL. */
	protected int getPriority(char[] priority) {
		String name = priority == null ? "" : new String(priority); //$NON-NLS-1$
		if ("HIGH".equals(name)) //$NON-NLS-1$
			return IMarker.PRIORITY_HIGH;
		if ("LOW".equals(name)) //$NON-NLS-1$
			return IMarker.PRIORITY_LOW;
		return IMarker.PRIORITY_NORMAL;
	}
}
