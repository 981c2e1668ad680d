package com.rallemex.xml;

import com.rallemex.buffer.IBuffer;

/**
 * The root of a parsed tree (node type 0). It is its own document, holds the buffer that all node
 * regions refer to, and contains every offset of that buffer, the end included.
 */
public class XMLDocument extends ParentNode {

	private IBuffer fBuffer;
	private String fVersion;
	private String fEncoding;

	public String getName() {
		return "#document"; //$NON-NLS-1$
	}

	public short getNodeType() {
		return DOCUMENT_NODE;
	}

	public XMLDocument getDocument() {
		return this;
	}

	public int contains(int offset) {
		return 0;
	}

	public IBuffer getBuffer() {
		return fBuffer;
	}

	public void setBuffer(IBuffer buffer) {
		fBuffer = buffer;
	}

	public void setVersion(String version) {
		fVersion = version;
	}

	public void setEncoding(String encoding) {
		fEncoding = encoding;
	}

	/**
	 * Returns the DOCTYPE child, or null.
	 */
	public XMLDocType getDoctype() {
		for (int i = 0; i < fChildrenCount; i++) {
			if (fChildren[i].getNodeType() == DOCUMENT_TYPE_NODE) {
				return (XMLDocType) fChildren[i];
			}
		}
		return null;
	}

	/**
	 * Returns the first element child, or null.
	 */
	public XMLElement getDocumentElement() {
		for (int i = 0; i < fChildrenCount; i++) {
			if (fChildren[i].getNodeType() == ELEMENT_NODE) {
				return (XMLElement) fChildren[i];
			}
		}
		return null;
	}

	public void dispose() {
		fBuffer = null;
		super.dispose();
	}
}
