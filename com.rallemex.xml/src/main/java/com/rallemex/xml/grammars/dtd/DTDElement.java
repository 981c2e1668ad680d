/*
 * Wraps one Xerces DTD element declaration as a CMElement whose attribute and child maps are built
 * on first request and then kept. Attributes are read from the grammar's attribute declarations
 * for this element. Children come from the names in its content spec string, reusing nodes from
 * the owning document's element map where the name is found there. Both builders look the element
 * up by name in the document's grammar.
 */
package com.rallemex.xml.grammars.dtd;

import com.rallemex.xml.grammars.CMContent;
import com.rallemex.xml.grammars.CMDocument;
import com.rallemex.xml.grammars.CMElement;
import com.rallemex.xml.grammars.CMNamedNodeMap;
import com.rallemex.xml.grammars.CMNode;
import com.rallemex.xml.grammars.NodeMap;

import java.util.StringTokenizer;

import org.apache.xerces.impl.dtd.DTDGrammar;
import org.apache.xerces.impl.dtd.XMLAttributeDecl;
import org.apache.xerces.impl.dtd.XMLElementDecl;
import org.apache.xerces.util.SymbolTable;

public class DTDElement implements CMElement
{
	private DTDDocument			document;
	private XMLElementDecl		elemDecl;
	private CMNamedNodeMap		attrs;
	private CMNamedNodeMap		children;

	public DTDElement(DTDDocument document, XMLElementDecl elemDecl)
	{
		this.document = document;
		this.elemDecl = elemDecl;
	}

	@Override
	public CMDocument getDocument()
	{
		return document;
	}

	@Override
	public Object getProperty(Object key)
	{
		return null;
	}

	@Override
	public CMNamedNodeMap getAttributes()
	{
		if (attrs == null)
			prepareAttributes();
		return attrs;
	}

	@Override
	public CMContent getContent()
	{
		return null;
	}

	@Override
	public int getContentType()
	{
		// Every declared type other than EMPTY maps to MIXED.
		return XMLElementDecl.TYPE_EMPTY == elemDecl.type ? EMPTY : MIXED;
	}

	@Override
	public CMNamedNodeMap getElements()
	{
		if (children == null)
			prepareChildren();
		return children;
	}

	@Override
	public int getMaxOccur()
	{
		return 0;
	}

	@Override
	public int getMinOccur()
	{
		return 0;
	}

	@Override
	public String getNodeName()
	{
		return elemDecl.name.rawname;
	}

	@Override
	public int getNodeType()
	{
		return ELEMENT_DECLARATION;
	}

	@Override
	public String getNamespace()
	{
		return null;
	}

	protected void prepareAttributes()
	{
		attrs = new NodeMap();
		DTDGrammar grammar = document.grammar;
		// An unknown name gives -1 and leaves the map empty.
		int index = grammar.getElementDeclIndex(getNodeName());
		if (index != -1)
		{
			if ((index = grammar.getFirstAttributeDeclIndex(index)) != -1)
			{
				for (;;)
				{
					// Each index gets a fresh decl, because getAttributeDecl fills the object
					// passed in and each DTDAttribute keeps it.
					XMLAttributeDecl decl = new XMLAttributeDecl();
					grammar.getAttributeDecl(index, decl);
					attrs.put(new DTDAttribute(document, decl));
					if ((index = grammar.getNextAttributeDeclIndex(index)) == -1)
						break;
				}
			}
		}
	}

	protected void prepareChildren()
	{
		children = new NodeMap();
		DTDGrammar grammar = document.grammar;
		SymbolTable symbolTable = grammar.getSymbolTable();
		int index = grammar.getElementDeclIndex(getNodeName());
		if (index != -1)
		{
			// Only MIXED and CHILDREN content has a spec to scan, and any other type leaves the
			// map empty.
			if (elemDecl.type == XMLElementDecl.TYPE_MIXED || elemDecl.type == XMLElementDecl.TYPE_CHILDREN)
			{
				String spec = grammar.getContentSpecAsString(index);
				if (spec != null)
				{
					// This call may trigger the document's one-time build of its whole element
					// map.
					CMNamedNodeMap elements = document.getElements();
					// Splitting on the content-model punctuation turns a spec such as
					// (#PCDATA|em|strong)* into the tokens #PCDATA, em and strong.
					StringTokenizer st = new StringTokenizer(spec, "()|*+,?");
					while (st.hasMoreTokens())
					{
						String name = st.nextToken();
						// skip keywords such as #PCDATA
						if (name.indexOf('#') != -1)
							continue;
						CMNode node = elements.getNamedItem(name);
						if (node == null)
						{
							// Swaps in the symbol table's own instance of the name before the
							// lookup by name, but only when the table already holds that name.
							if (symbolTable != null && symbolTable.containsSymbol(name))
								name = symbolTable.addSymbol(name);
							index = grammar.getElementDeclIndex(name);
							if (index != -1)
							{
								XMLElementDecl decl = new XMLElementDecl();
								grammar.getElementDecl(index, decl);
								children.put(new DTDElement(document, decl));
							}
						}
						else
							children.put(node);
					}
				}
			}
		}
	}
}
