/*
 * Presents an XML Schema attribute as a CMAttribute, built either from an attribute use on a
 * complex type or from a global declaration with no use. Name and namespace always come from the
 * declaration. Usage and the use-level value come from the use when there is one. getAttrType
 * hands out a new XSDDataType on every call, carrying the use's value as its default.
 */
package com.rallemex.xml.grammars.xsd;

import com.rallemex.xml.grammars.CMAttribute;
import com.rallemex.xml.grammars.CMDataType;
import com.rallemex.xml.grammars.CMDocument;

import org.apache.xerces.xs.XSAttributeDeclaration;
import org.apache.xerces.xs.XSAttributeUse;
import org.apache.xerces.xs.XSConstants;

public class XSDAttribute implements CMAttribute
{
	private CMDocument			document;
	private XSAttributeUse		attrUse;
	private XSAttributeDeclaration		attrDecl;

	public XSDAttribute(CMDocument document, XSAttributeUse attrUse)
	{
		this.document = document;
		this.attrUse = attrUse;
		this.attrDecl = attrUse.getAttrDeclaration();
	}

	public XSDAttribute(CMDocument document, XSAttributeDeclaration attrDecl)
	{
		this.document = document;
		this.attrDecl = attrDecl;
	}

	@Override
	public CMDocument getDocument()
	{
		return document;
	}

	@Override
	public String getNodeName()
	{
		return getAttrName();
	}

	@Override
	public int getNodeType()
	{
		return ATTRIBUTE_DECLARATION;
	}

	@Override
	public String getNamespace()
	{
		return attrDecl.getNamespace();
	}

	@Override
	public Object getProperty(Object key)
	{
		return null;
	}

	@Override
	public String getAttrName()
	{
		return attrDecl.getName();
	}

	@Override
	public int getUsage()
	{
		// Without a use, the usage is always OPTIONAL. Required is tested first, so a required fixed
		// attribute reports REQUIRED.
		if (attrUse != null)
		{
			if (attrUse.getRequired())
				return REQUIRED;
			if (attrUse.getConstraintType() == XSConstants.VC_FIXED)
				return FIXED;
		}
		return OPTIONAL;
	}

	@Override
	public CMDataType getAttrType()
	{
		String value = null;
		if (attrUse != null)
			value = attrUse.getConstraintValue();
		return new XSDDataType(attrDecl, value);
	}
}
