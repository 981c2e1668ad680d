/*
 * Element declaration with occurrence bounds and content; getContentType returns one of the
 * content type constants below.
 */
package com.rallemex.xml.grammars;

public interface CMElement extends CMContainer {
	public int getMaxOccur();
	public int getMinOccur();
	public int getContentType();
	public CMContent getContent();
		
	// content type
	public static final int ANY = 0;
	public static final int EMPTY = 1;
	public static final int ELEMENT = 2;
	public static final int MIXED = 3;
	public static final int PCDATA = 4;
	public static final int CDATA = 5;

}
