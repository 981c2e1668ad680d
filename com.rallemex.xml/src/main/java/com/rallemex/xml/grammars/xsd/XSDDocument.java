/*
 * Exposes a Xerces schema grammar as a CMDocument with namespace-aware maps of its global element
 * and attribute declarations. Each map is built on its first request and then kept. Both maps are
 * keyed under the grammar's target namespace, which is also the document's namespace. Properties
 * are neither stored nor returned.
 */
package com.rallemex.xml.grammars.xsd;

import com.rallemex.xml.XMLConstants;
import com.rallemex.xml.grammars.CMDocument;
import com.rallemex.xml.grammars.CMNamedNodeMap;
import com.rallemex.xml.grammars.NSNodeMap;

import org.apache.xerces.impl.xs.SchemaGrammar;
import org.apache.xerces.xs.XSAttributeDeclaration;
import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSNamedMap;

public class XSDDocument implements CMDocument
{
	/**
	 * This field is package-visible so XSDElement can scan the same grammar's global elements for
	 * substitution group members.
	 */
	SchemaGrammar	grammar;
	private CMNamedNodeMap	attrs;
	private CMNamedNodeMap	elements;

	public XSDDocument(SchemaGrammar grammar)
	{
		this.grammar = grammar;
	}

	public SchemaGrammar getGrammar()
	{
		return grammar;
	}

	@Override
	public CMDocument getDocument()
	{
		return this;
	}

	@Override
	public String getNodeName()
	{
		return XMLConstants.EMPTY_STRING;
	}

	@Override
	public int getNodeType()
	{
		return DOCUMENT;
	}

	@Override
	public String getNamespace()
	{
		return grammar.getTargetNamespace();
	}

	@Override
	public Object getProperty(Object key)
	{
		return null;
	}

	@Override
	public void setProperty(Object key, Object value)
	{
	}

	@Override
	public CMNamedNodeMap getAttributes()
	{
		if (attrs == null)
			prepareAttributes();
		return attrs;
	}

	@Override
	public CMNamedNodeMap getElements()
	{
		if (elements == null)
			prepare();
		return elements;
	}

	@Override
	public CMNamedNodeMap getEntities()
	{
		return null;
	}

	protected void prepare()
	{
		elements = new NSNodeMap(getNamespace());
		// getComponents returns only top-level declarations, so local elements are not in this
		// map.
		XSNamedMap map = grammar.getComponents(XSConstants.ELEMENT_DECLARATION);
		for (int i = 0; i < map.getLength(); i++)
		{
			XSElementDeclaration decl = (XSElementDeclaration)map.item(i);
			// Abstract globals are left out, since they cannot appear in an instance, and
			// XSDElement lists their substitutes instead.
			if (!decl.getAbstract())
				elements.put(new XSDElement(this, decl));
		}
	}

	protected void prepareAttributes()
	{
		attrs = new NSNodeMap(getNamespace());
		XSNamedMap map = grammar.getComponents(XSConstants.ATTRIBUTE_DECLARATION);
		for (int i = 0; i < map.getLength(); i++)
		{
			XSAttributeDeclaration decl = (XSAttributeDeclaration)map.item(i);
			// Global attributes carry no attribute use, so each one reports usage OPTIONAL and has
			// no use-level value.
			attrs.put(new XSDAttribute(this, decl));
		}
	}
}
