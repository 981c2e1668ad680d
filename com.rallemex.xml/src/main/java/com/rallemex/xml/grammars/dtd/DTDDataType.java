/*
 * Maps a Xerces DTD simple type onto the CMDataType model by turning its numeric type code into a
 * fixed name. The enumerated values and the default value pass through unchanged. It keeps no
 * state beyond the wrapped type, so each call reads the type afresh.
 */
package com.rallemex.xml.grammars.dtd;

import com.rallemex.xml.grammars.CMDataType;
import com.rallemex.xml.grammars.CMDocument;

import org.apache.xerces.impl.dtd.XMLSimpleType;

/**
 * Read-only view of one DTD simple type. It has no owning document.
 */
public class DTDDataType implements CMDataType
{
	/**
	 * These are the names getDataTypeName returns, one for each handled Xerces type code, and the
	 * node name is the same string.
	 */
	protected static final String	CDATA		= "CDATA";
	protected static final String	ENTITY		= "ENTITY";
	protected static final String	ENUMERATION	= "ENUMERATION";
	protected static final String	ID		= "ID";
	protected static final String	IDREF		= "IDREF";
	protected static final String	NMTOKEN		= "NMTOKEN";
	protected static final String	NOTATION	= "NOTATION";
	protected static final String	NAMED		= "NAMED";
	private XMLSimpleType			type;

	public DTDDataType(XMLSimpleType type)
	{
		this.type = type;
	}

	@Override
	public String getNodeName()
	{
		return getDataTypeName();
	}

	@Override
	public int getNodeType()
	{
		return DATA_TYPE;
	}

	@Override
	public String getNamespace()
	{
		return null;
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

	@Override
	public String getDataTypeName()
	{
		switch (type.type)
		{
			case XMLSimpleType.TYPE_CDATA:
				return CDATA;
			case XMLSimpleType.TYPE_ENTITY:
				return ENTITY;
			case XMLSimpleType.TYPE_ENUMERATION:
				return ENUMERATION;
			case XMLSimpleType.TYPE_ID:
				return ID;
			case XMLSimpleType.TYPE_IDREF:
				return IDREF;
			case XMLSimpleType.TYPE_NMTOKEN:
				return NMTOKEN;
			case XMLSimpleType.TYPE_NOTATION:
				return NOTATION;
			case XMLSimpleType.TYPE_NAMED:
				return NAMED;
		}
		// Any type code not listed above also reports CDATA, so an unlisted code looks the same as
		// a real CDATA type.
		return CDATA;
	}

	@Override
	public String[] getEnumeratedValues()
	{
		return type.enumeration;
	}

	@Override
	public String getDefaultValue()
	{
		return type.defaultValue;
	}
}
