/*
 * Abstract base of an XML node tree in which each node keeps a parent link and a source region.
 * Document lookup and offset tests go through these two fields. The base has no children: the
 * child accessors return an empty array, and every child-editing method throws
 * UnsupportedOperationException unless a subclass overrides it.
 */
package com.rallemex.xml;

/**
 * XML Data Model Element
 * 
 */
public abstract class XMLNode {

	protected XMLNode fParent;
	protected INodeRegion fRegion;

	public static final short
		UNKNOWN_NODE = -1,
		DOCUMENT_NODE = 0,
		ELEMENT_NODE = 1,
		ATTRIBUTE_NODE = 2,
		TEXT_NODE = 3,
		CDATA_NODE = 4,
		COMMENT_NODE = 5,
		DOCUMENT_TYPE_NODE = 6,
		PROCESSING_INSTRUCTION_NODE = 7,
		/* these are not actual node types */
		IN_START_TAG = 100,
		IN_END_TAG = 101;
	
	/**
	 * Shared zero-length array, so the child accessors never return null to callers.
	 */
	protected static final XMLNode[] EMPTY_NODES = new XMLNode[0];
	
	/**
	 * After this, getDocument returns null and contains reports 1, because both fields are
	 * cleared.
	 */
	public void dispose() {
		fParent = null;
		fRegion = null;
	}
	
	/**
	 * Returns element, attribute or document type name.
	 */
	public abstract String getName();
	
	/**
	 * Returns element or attribute local name.
	 */
	public String getLocalName() {
		return null;
	}
	
	/**
	 * Returns element or attribute namespace.
	 */
	public String getNamespace() {
		return null;
	}
	
	/**
	 * Returns element or attribute prefix.
	 */
	public String getPrefix() {
		return null;
	}
	
	public abstract short getNodeType();
	
	public XMLDocument getDocument() {
	    // Recurses up the parent chain and yields null at the first node that has no parent and
	    // does not override this.
	    return fParent == null ? null : fParent.getDocument();
	}
	
	/**
	 * 0 means the offset is inside this node. In findNode, a negative value means the node lies
	 * after the offset and a positive one means it lies before.
	 */
	public int contains(int offset) {
		final INodeRegion region = getRegion();
	    // With no region the node reports 1, so a search passes over it as lying before the
	    // offset.
	    return region == null? 1 : region.contains(offset);
	}
	
	public XMLNode getParent() {
		return fParent;
	}
	
	public int getChildrenCount() {
		return 0;
	}
	
	public XMLNode[] getChildren() {
		return EMPTY_NODES;
	}

	public XMLNode[] getChildNodes() {
		return EMPTY_NODES;
	}
	
	public void appendChild(XMLNode newChild) {
		throw new UnsupportedOperationException("XMLNode.appendChild"); //$NON-NLS-1$
	}
	
	public void insertChild(int index, XMLNode newChild) {
		throw new UnsupportedOperationException("XMLNode.insertChild"); //$NON-NLS-1$
	}
	
	public XMLNode removeChild(int index) {
		throw new UnsupportedOperationException("XMLNode.removeChild"); //$NON-NLS-1$
	}
	
	public XMLNode removeChild(XMLNode node) {
		throw new UnsupportedOperationException("XMLNode.removeChild"); //$NON-NLS-1$
	}
	
	public XMLNode replaceChild(int index, XMLNode node) {
		throw new UnsupportedOperationException("XMLNode.replaceChild"); //$NON-NLS-1$
	}
	
	public XMLNode replaceChild(XMLNode newChild, XMLNode oldChild) {
		throw new UnsupportedOperationException("XMLNode.replaceChild"); //$NON-NLS-1$
	}
	
	public INodeRegion getRegion() {
		return fRegion;
	}
	
	public void setRegion(INodeRegion region) {
		fRegion = region;
	}
	
	/**
	 * Needs a non-null argument and a non-null region on this node, and compares type first, then
	 * region equality.
	 */
	protected boolean isSame(XMLNode node) {
		if(node.getNodeType() != getNodeType()) return false;
		return getRegion().equals(node.getRegion());
	}
}
