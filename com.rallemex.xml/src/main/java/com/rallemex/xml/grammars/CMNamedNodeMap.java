/*
 * Collection of grammar nodes, looked up by name with or without a namespace.
 */
package com.rallemex.xml.grammars;

import java.util.Iterator;

public interface CMNamedNodeMap {	
	int size();
	
	Iterator iterator();
	
	CMNode getNamedItem(String name);
	
	CMNode getNamedItem(String namespace, String name);
	
	void put(CMNode node);
}
