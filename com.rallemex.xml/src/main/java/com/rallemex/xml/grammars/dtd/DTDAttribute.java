/*
 * Adapts one Xerces DTD attribute declaration to the CMAttribute model. The name and the default
 * kind are read straight from the declaration on each call. The data type view is built on its
 * first request and then kept, and the owning DTDDocument is returned as the document.
 */
package com.rallemex.xml.grammars.dtd;

import com.rallemex.xml.grammars.CMAttribute;
import com.rallemex.xml.grammars.CMDataType;
import com.rallemex.xml.grammars.CMDocument;

import org.apache.xerces.impl.dtd.XMLAttributeDecl;
import org.apache.xerces.impl.dtd.XMLSimpleType;

public class DTDAttribute implements CMAttribute
{
	private DTDDocument		document;
	private XMLAttributeDecl	attrDecl;
	/**
	 * Stays null until getAttrType first runs, then holds the one DTDDataType handed out for this
	 * attribute.
	 */
	private CMDataType		fType;

	public DTDAttribute(DTDDocument document, XMLAttributeDecl attrDecl)
	{
		this.attrDecl = attrDecl;
		this.document = document;
	}

	@Override
	public String getNodeName()
	{
		return attrDecl.name.rawname;
	}

	@Override
	public int getNodeType()
	{
		return ATTRIBUTE_DECLARATION;
	}

	@Override
	public String getNamespace()
	{
		return null;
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
	public String getAttrName()
	{
		return attrDecl.name.rawname;
	}

	@Override
	public int getUsage()
	{
		// Only FIXED and REQUIRED get their own codes. Every other default type falls back to
		// OPTIONAL.
		switch (attrDecl.simpleType.defaultType)
		{
			case XMLSimpleType.DEFAULT_TYPE_FIXED:
				return FIXED;
			case XMLSimpleType.DEFAULT_TYPE_REQUIRED:
				return REQUIRED;
		}
		return OPTIONAL;
	}

	@Override
	public CMDataType getAttrType()
	{
		if (fType == null)
			fType = new DTDDataType(attrDecl.simpleType);
		return fType;
	}
}
