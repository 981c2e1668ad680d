package com.rallemex.xml;

/**
 * A DOCTYPE declaration (node type 6): root name, external ids and the place of the internal
 * subset (after '[', its length including the ']').
 */
public class XMLDocType extends XMLNode {

	private String fName;
	private String fPublicId;
	private String fSystemId;
	private int fInternalSubsetStart = -1;
	private int fInternalSubsetLength;

	public String getName() {
		return fName;
	}

	public void setName(String name) {
		fName = name;
	}

	public short getNodeType() {
		return DOCUMENT_TYPE_NODE;
	}

	public String getPublicId() {
		return fPublicId;
	}

	public void setPublicId(String publicId) {
		fPublicId = publicId;
	}

	public String getSystemId() {
		return fSystemId;
	}

	public void setSystemId(String systemId) {
		fSystemId = systemId;
	}

	public int getInternalSubsetStart() {
		return fInternalSubsetStart;
	}

	public void setInternalSubsetStart(int start) {
		fInternalSubsetStart = start;
	}

	public void setInternalSubsetLength(int length) {
		fInternalSubsetLength = length;
	}
}
