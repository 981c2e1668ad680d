/*
 * Grammar node describing a namespace by its URI and prefix.
 */
package com.rallemex.xml.grammars;

public interface CMNamespace extends CMNode {
	public String getURI();
	public String getPrefix();
}
