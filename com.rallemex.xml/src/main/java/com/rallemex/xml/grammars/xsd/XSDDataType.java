/*
 * Presents the simple type of an XML Schema attribute declaration as a CMDataType. The default
 * value prefers one passed in at construction, such as the use value XSDAttribute supplies, over
 * the declaration's own. Enumerated values are gathered into a set from the type and, recursively,
 * from its member types, then cached as an array.
 */
package com.rallemex.xml.grammars.xsd;

import com.rallemex.xml.grammars.CMDataType;
import com.rallemex.xml.grammars.CMDocument;

import java.util.HashSet;
import java.util.Set;

import org.apache.xerces.xs.StringList;
import org.apache.xerces.xs.XSAttributeDeclaration;
import org.apache.xerces.xs.XSObject;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSSimpleTypeDefinition;

public class XSDDataType implements CMDataType
{
	/**
	 * Holds the cached result of getEnumeratedValues, which stays null when no enumeration is
	 * found, so that case is searched again on each call.
	 */
	private String[]			values;
	private String				defaultValue;
	private XSAttributeDeclaration	attrDecl;

	public XSDDataType(XSAttributeDeclaration attrDecl)
	{
		this.attrDecl = attrDecl;
	}
	public XSDDataType(XSAttributeDeclaration attrDecl, String defaultValue)
	{
		this.attrDecl = attrDecl;
		this.defaultValue = defaultValue;
	}

	@Override
	public String getNamespace()
	{
		return attrDecl.getNamespace();
	}

	@Override
	public int getNodeType()
	{
		return DATA_TYPE;
	}

	@Override
	public String getNodeName()
	{
		return getDataTypeName();
	}

	@Override
	public String getDataTypeName()
	{
		// No type name is reported, so getNodeName is null as well.
		return null;
	}

	@Override
	public String getDefaultValue()
	{
		if (defaultValue != null)
			return defaultValue;
		return attrDecl.getConstraintValue();
	}

	@Override
	public String[] getEnumeratedValues()
	{
		if (values == null)
		{
			XSSimpleTypeDefinition def = attrDecl.getTypeDefinition();
			if (def != null)
			{
				// A set merges duplicates, so a union whose members list {a, b} and {b, c} gives
				// three values, in no fixed order.
				Set set = new HashSet();
				getEnumeration(def, set);
				if (set.size() > 0)
				{
					values = new String[set.size()];
					set.toArray(values);
				}
			}
		}
		return values;
	}

	protected void getEnumeration(XSSimpleTypeDefinition def, Set set)
	{
		if (def.isDefinedFacet(XSSimpleTypeDefinition.FACET_ENUMERATION))
		{
			StringList list = def.getLexicalEnumeration();
			for (int i = 0; i < list.getLength(); i++)
				set.add(list.item(i));
		}
		XSObjectList list = def.getMemberTypes();
		if (list != null && list.getLength() > 0)
		{
			for (int i = 0; i < list.getLength(); i++)
			{
				XSObject xso = list.item(i);
				if (xso instanceof XSSimpleTypeDefinition)
					getEnumeration((XSSimpleTypeDefinition)xso, set);
			}
		}
	}

	@Override
	public CMDocument getDocument()
	{
		return null;
	}

	@Override
	public Object getProperty(Object key)
	{
		return null;
	}
}
