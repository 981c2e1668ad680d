/*
 * Grammar content node with lower and upper occurrence bounds.
 */
package com.rallemex.xml.grammars;

public interface CMContent extends CMNode {
	public int getMaxOccur();
	public int getMinOccur();
}
