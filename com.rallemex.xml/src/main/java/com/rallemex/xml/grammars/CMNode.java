/*
 * Common base of all grammar-model nodes. The int constants name the node kinds returned by
 * getNodeType, as EnumDataType does with DATA_TYPE. The three Integer constants are boxed objects,
 * the form that getProperty and CMDocument.setProperty accept as keys.
 */
package com.rallemex.xml.grammars;

public interface CMNode {
	public int getNodeType();
	public String getNodeName();
	public String getNamespace();
	public CMDocument getDocument();
	public Object getProperty(Object property);

	static public final Integer FLAT_MODE = new Integer(1);
	static public final Integer USING_TAG_AS_ATTRIBUTE = new Integer(2);
	static public final Integer SUBSTITUTIONS = new Integer(3);
	
	public static final int ANY_ELEMENT = 1;
	public static final int ATTRIBUTE_DECLARATION = 2;
	public static final int DATA_TYPE = 3;
	public static final int DOCUMENT = 4;
	public static final int ELEMENT_DECLARATION = 5;
	public static final int ENTITY_DECLARATION = 6;
	public static final int GROUP = 7;
	public static final int NAME_SPACE = 8;
	public static final int DOCUMENTATION = 9;
}
