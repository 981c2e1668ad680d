/*
 * Grammar node that holds named attribute and element declarations.
 */
package com.rallemex.xml.grammars;

public interface CMContainer extends CMNode {
	public CMNamedNodeMap	getAttributes();
	public CMNamedNodeMap	getElements();
}
