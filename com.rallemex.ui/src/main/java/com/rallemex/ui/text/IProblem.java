package com.rallemex.ui.text;

import org.eclipse.jface.text.IRegion;

/**
 * A problem found in a document: a region with a message and a severity.
 */
public interface IProblem extends IRegion {
	String getMessage();

	/** The 1-based line, or -1 when it is not known. */
	int getLineNumber();

	boolean isError();

	boolean isWarning();
}
