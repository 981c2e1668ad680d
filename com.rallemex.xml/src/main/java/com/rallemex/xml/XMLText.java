/*
 * Text node with fixed name "#text" and type TEXT_NODE.
 */
package com.rallemex.xml;

/**
 * XML Text Element
 * 
 */
public class XMLText extends XMLCharacterData {

	public short getNodeType() {
		return TEXT_NODE;
	}
	
	public String getName() {
		return "#text"; //$NON-NLS-1$
	}

}
