/*
 * Root of a grammar model, adding entity declarations and settable properties.
 */
package com.rallemex.xml.grammars;

public interface CMDocument extends CMContainer {
	public CMNamedNodeMap getEntities();
	public void setProperty(Object property, Object value);
}
