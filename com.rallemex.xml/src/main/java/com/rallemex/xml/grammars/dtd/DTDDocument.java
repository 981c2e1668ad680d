/*
 * Exposes a Xerces DTD grammar as a CMDocument whose element map is built once, on the first
 * getElements call, from the grammar's chain of element declarations. Document-level attributes
 * are always an empty map. Caller-set properties live in a map created on the first non-null
 * setProperty. DTDElement reads the grammar field directly and reuses this element map when
 * collecting children.
 */
package com.rallemex.xml.grammars.dtd;

import com.rallemex.xml.XMLConstants;
import com.rallemex.xml.grammars.CMDocument;
import com.rallemex.xml.grammars.CMNamedNodeMap;
import com.rallemex.xml.grammars.CMNode;
import com.rallemex.xml.grammars.NodeMap;

import java.util.HashMap;
import java.util.Map;

import org.apache.xerces.impl.dtd.DTDGrammar;
import org.apache.xerces.impl.dtd.XMLElementDecl;

public class DTDDocument implements CMDocument
{
	protected Map				properties;
	protected DTDGrammar	grammar;
	protected CMNamedNodeMap	elements;

	public DTDDocument(DTDGrammar grammar)
	{
		this.grammar = grammar;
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
	public CMDocument getDocument()
	{
		return this;
	}

	@Override
	public Object getProperty(Object key)
	{
		// FLAT_MODE is checked before the map, so a value stored under that key by setProperty is
		// never returned.
		if (CMNode.FLAT_MODE.equals(key))
			return Boolean.TRUE;
		else
		if (properties != null)
			return properties.get(key);
		return null;
	}

	@Override
	public void setProperty(Object key, Object value)
	{
		if (value == null)
		{
			if (properties != null)
				properties.remove(key);
			return;
		}
		if (properties == null)
			properties = new HashMap(4);
		properties.put(key, value);
	}

	@Override
	public CMNamedNodeMap getAttributes()
	{
		return NodeMap.EMPTY_MAP;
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

	@Override
	public String getNamespace()
	{
		return null;
	}

	protected void prepare()
	{
		elements = new NodeMap();
		int index = grammar.getFirstElementDeclIndex();
		if (index != -1)
		{
			for (;;)
			{
				// Each index gets a new decl, since getElementDecl fills the object passed in and
				// each DTDElement keeps the one it is given.
				XMLElementDecl decl = new XMLElementDecl();
				grammar.getElementDecl(index, decl);
				elements.put(new DTDElement(this, decl));
				if ((index = grammar.getNextElementDeclIndex(index)) == -1)
					break;
			}
		}
	}
}
