/*
 * Processing instruction node with a name set by subclasses or package code. Two instances match
 * only if type, region and name all agree.
 */
package com.rallemex.xml;

import com.rallemex.util.StringUtils;

/**
 * XML Processing Instruction Element
 * 
 */
public class XMLProcInst extends XMLNode {

    private String fName;
    
	public String getName() {
	    return fName;
	}
	
	protected void setName(String name) {
	    fName = name;
	}
	
	public short getNodeType() {
		return PROCESSING_INSTRUCTION_NODE;
	}

	protected boolean isSame(XMLNode node) {
		boolean same = super.isSame(node);
		if(same) same = StringUtils.equals(fName, node.getName());
		return same;
	}

}
