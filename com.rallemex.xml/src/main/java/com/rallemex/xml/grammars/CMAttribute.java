/*
 * Attribute declaration in a grammar model; getUsage reports one of the constants below.
 */
package com.rallemex.xml.grammars;

public interface CMAttribute extends CMNode {
	public String getAttrName();
	public CMDataType getAttrType();
	public int getUsage();
	
	public static final int OPTIONAL = 1;
	public static final int REQUIRED = 2;
	public static final int FIXED= 3;
	public static final int PROHIBITED= 4;
}
