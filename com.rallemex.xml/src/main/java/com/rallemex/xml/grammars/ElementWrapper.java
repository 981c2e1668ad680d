/*
 * Exposes an existing element declaration under a different owning document. All element queries,
 * including attributes, child elements and content, are forwarded to the wrapped element, while
 * getDocument returns the document given to the constructor. The attribute and element maps are
 * returned just as the wrapped element supplies them, without wrapping.
 */
package com.rallemex.xml.grammars;

public class ElementWrapper implements CMElement {

	protected CMElement element;
	protected CMDocument document;

	public ElementWrapper(CMDocument document, CMElement element) {
		this.document = document;
		this.element = element;
	}

	public CMContent getContent() {
		return element.getContent();
	}

	public int getContentType() {
		return element.getContentType();
	}

	public int getMaxOccur() {
		return element.getMaxOccur();
	}

	public int getMinOccur() {
		return element.getMinOccur();
	}

	public CMNamedNodeMap getAttributes() {
		return element.getAttributes();
	}

	public CMNamedNodeMap getElements() {
		return element.getElements();
	}

	public CMDocument getDocument() {
		return document;
	}

	public String getNamespace() {
		return element.getNamespace();
	}

	public String getNodeName() {
		return element.getNodeName();
	}

	public int getNodeType() {
		return element.getNodeType();
	}

	public Object getProperty(Object property) {
		return element.getProperty(property);
	}

}
