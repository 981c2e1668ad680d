package com.rallemex.xml;

/**
 * An element (node type 1). Its start and end tag regions are absolute buffer offsets; the regions
 * of its attributes are relative to the start of the start tag. Its region spans both tags, or the
 * one tag it has.
 */
public class XMLElement extends ParentNode {

	private static final XMLAttr[] EMPTY_ATTRS = new XMLAttr[0];

	private String fName;
	private String fNamespace;
	private INodeRegion fStartTagRegion;
	private INodeRegion fEndTagRegion;
	private boolean fEmptyTag;
	/** Longer than fAttrCount, like the children array. */
	private XMLAttr[] fAttrs = EMPTY_ATTRS;
	private int fAttrCount;

	public String getName() {
		return fName;
	}

	protected void setName(String name) {
		fName = name;
	}

	public String getNamespace() {
		return fNamespace;
	}

	protected void setNamespace(String uri) {
		fNamespace = uri;
	}

	public String getLocalName() {
		int i = fName.indexOf(':');
		return i < 0 ? fName : fName.substring(i + 1);
	}

	public String getPrefix() {
		int i = fName.indexOf(':');
		return i < 0 ? null : fName.substring(0, i);
	}

	public short getNodeType() {
		return ELEMENT_NODE;
	}

	public INodeRegion getStartTagRegion() {
		return fStartTagRegion;
	}

	public void setStartTagRegion(INodeRegion region) {
		fStartTagRegion = region;
	}

	public INodeRegion getEndTagRegion() {
		return fEndTagRegion;
	}

	public void setEndTagRegion(INodeRegion region) {
		fEndTagRegion = region;
	}

	public boolean hasStartTag() {
		return fStartTagRegion != null;
	}

	public boolean isEmptyTag() {
		return fEmptyTag;
	}

	public void setEmptyTag(boolean emptyTag) {
		fEmptyTag = emptyTag;
	}

	/**
	 * From the start of the start tag to the end of the end tag; a missing tag falls back to the
	 * other one.
	 */
	public INodeRegion getRegion() {
		return new PairRegion(fStartTagRegion, fEndTagRegion);
	}

	public void appendAttribute(XMLAttr attr) {
		if (fAttrCount == fAttrs.length) {
			XMLAttr[] attrs = new XMLAttr[fAttrCount * 3 / 2 + 1];
			System.arraycopy(fAttrs, 0, attrs, 0, fAttrCount);
			fAttrs = attrs;
		}
		fAttrs[fAttrCount++] = attr;
		attr.fParent = this;
	}

	public int getAttrCount() {
		return fAttrCount;
	}

	public XMLAttr[] getAttrs() {
		return fAttrs;
	}

	public XMLAttr getAttr(String name) {
		for (int i = 0; i < fAttrCount; i++) {
			if (name.equals(fAttrs[i].getName())) {
				return fAttrs[i];
			}
		}
		return null;
	}

	public void dispose() {
		for (int i = 0; i < fAttrCount; i++) {
			fAttrs[i].dispose();
		}
		fAttrs = EMPTY_ATTRS;
		fAttrCount = 0;
		super.dispose();
	}
}
