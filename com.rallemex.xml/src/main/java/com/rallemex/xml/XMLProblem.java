/*
 * A source region carrying a message, a severity and a line number, reported as an IProblem.
 */
package com.rallemex.xml;

import com.rallemex.ui.text.IProblem;

import org.eclipse.jface.text.Region;

public class XMLProblem extends Region implements IProblem {

	// severity: 0 warning, 1 error, 2 fatal error
	private String fMessage;
	private int fSeverity;
	private int fLineNumber;

	public XMLProblem(String msg, int offset, int length) {
		// Defaults to severity 1, an error, with line number -1.
		this(msg, 1, offset, length, -1);
	}

	public XMLProblem(String msg, int severity, int offset, int length, int lineNumber) {
		super(offset, length);
		fMessage = msg;
		fSeverity = severity;
		fLineNumber = lineNumber;
	}

	public int getLineNumber() {
		return fLineNumber;
	}

	public String getMessage() {
		return fMessage;
	}

	/**
	 * Severities 1 and 2 both count as errors; values outside 0 to 2 are neither errors nor
	 * warnings.
	 */
	public boolean isError() {
		return fSeverity == 1 || fSeverity == 2;
	}

	public boolean isWarning() {
		return fSeverity == 0;
	}
}
