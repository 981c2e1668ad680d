/*
 * Presents an existing attribute declaration as belonging to a given document. Every query is
 * forwarded to the wrapped attribute except getDocument, which returns the document passed to the
 * constructor.
 */
package com.rallemex.xml.grammars;

public class AttributeWrapper implements CMAttribute {

	protected CMDocument document;
	protected CMAttribute attribute;

	public AttributeWrapper(CMDocument document, CMAttribute attribute) {
		this.document = document;
		this.attribute = attribute;
	}

	public String getAttrName() {
		return attribute.getAttrName();
	}

	public CMDataType getAttrType() {
		return attribute.getAttrType();
	}

	public int getUsage() {
		return attribute.getUsage();
	}

	public CMDocument getDocument() {
		return document;
	}

	public String getNamespace() {
		return attribute.getNamespace();
	}

	public String getNodeName() {
		return attribute.getNodeName();
	}

	public int getNodeType() {
		return attribute.getNodeType();
	}

	public Object getProperty(Object property) {
		return attribute.getProperty(property);
	}

}
