package com.rallemex.xml;

/**
 * Defines a comment node in the document. 
 */
public class XMLComment extends XMLCharacterData
{
	/**
	 * Returns "#comment" as name of the XMLComment node
	 */
	public String getName()
	{
		// The name is fixed for every comment node; the text is in getData.
		return "#comment";
	}

	/**
	 * Returns 5 (comment node) as type of the XMLComment node
	 */
	public short getNodeType()
	{
		return COMMENT_NODE;
	}
}
