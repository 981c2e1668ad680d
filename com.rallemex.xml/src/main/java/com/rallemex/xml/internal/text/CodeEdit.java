package com.rallemex.xml.internal.text;

/**
 * One text replacement computed by the formatter: length characters at offset become text (null
 * for none).
 */
public class CodeEdit {
	public int offset;
	public int length;
	public String text;
}
