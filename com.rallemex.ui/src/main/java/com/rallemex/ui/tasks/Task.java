package com.rallemex.ui.tasks;

/**
 * A task tag found in a file: message, marker priority, 1-based line (-1 until set) and the
 * inclusive source range.
 */
public class Task {
	private final String fMessage;
	private final int fPriority;
	private int fLineNumber;
	private final int fSourceStart;
	private final int fSourceEnd;

	/** The id is not used by the marker driver. */
	public Task(int id, String message, int priority, int lineNumber, int sourceStart, int sourceEnd) {
		fMessage = message;
		fPriority = priority;
		fLineNumber = lineNumber;
		fSourceStart = sourceStart;
		fSourceEnd = sourceEnd;
	}

	public String getMessage() {
		return fMessage;
	}

	public int getPriority() {
		return fPriority;
	}

	public int getSourceLineNumber() {
		return fLineNumber;
	}

	public void setLineNumber(int lineNumber) {
		fLineNumber = lineNumber;
	}

	public int getSourceStart() {
		return fSourceStart;
	}

	public int getSourceEnd() {
		return fSourceEnd;
	}
}
