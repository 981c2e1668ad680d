package com.rallemex.xml;

import com.rallemex.util.StringUtils;

public class XMLAttr extends XMLNode
{
	public XMLAttr()
	{
		// Do Nothing
	}

	/**
	 * Constructs with name 
	 * @param name
	 */
	public XMLAttr(String name)
	{
		fName = name;
	}

	/**
	 * Constructs with name and namespace 
	 * @param uri
	 * @param name
	 */
	public XMLAttr(String uri, String name)
	{
		fNamespace = uri;
		fName = name;
	}

	/** Name. */
	protected String fName;

	public String getName()
	{
		return fName;
	}
	
	protected void setName(String name)
	{
		fName = name;
	}

	/** Namespace. */
	protected String fNamespace;

	public String getNamespace()
	{
		return fNamespace;
	}

	protected void setNamespace(String uri)
	{
		fNamespace = uri;
	}

	/**
	 * Returns local name of node. Splits string by ':' into two parts using as name
	 * part after ':'
	 */	
	public String getLocalName()
	{
		// fName must not be null. For "a:b:c" the local name is "b:c" and the prefix is "a".
		int i = fName.indexOf(':');
		return i < 0 ? fName : fName.substring(i + 1);
	}

	/**
	 * Returns prefix od name. Splits string by ':' into two parts using as prefix
	 * part befor ':' 	 
	 */	
	public String getPrefix()
	{
		int i = fName.indexOf(':');
		return i < 0 ? null : fName.substring(0, i);
	}
	
	/**
	 * Returns type of the node, 2 (attribute node)
	 * @return short
	 */
	public short getNodeType()
	{
		return ATTRIBUTE_NODE;
	}
	
	protected int fEqualOffset = -1;
	
	public int getEqualOffset()
	{
		return fEqualOffset;
	}
	
	/**
	 * Sets offset of '=' sign separating name and value of the node (not include quotes).
	 * @param offset Offset of equal sign in buffer
	 */
	public void setEqualOffset(int offset)
	{
		fEqualOffset = offset;
	}
	
	/**
	 * Returns integer value [-1,0,1] to determine is node contains offset or not.
	 * @param offset
	 * @return int -1 if offset before start. 0 if offset inside, 1 if offset after end.
	 * 
	 * @see INodeRegion#contains(int)
	 */
	public int contains(int offset)
	{
		// The end is the value's end if there is a value, else the '=' offset when above 0, else
		// the name's end. For a name at 5 of length 4 and '=' at 9, offsets 5 to 8 give 0 and
		// offset 9 gives 1.
		int start = fRegion.getStart();
		int end = fRegion.getEnd();
		if(fValueRegion!=null)
		{
			end = fValueRegion.getEnd();
		} else
		if(fEqualOffset>0)
		{
			end = fEqualOffset;
		}
		if(offset<start) return -1;
		if(offset<end) return 0;
		return 1;
	}
	
	/**
	 * Returns combined region of the attribute with its value.
	 * @return INodeRegion
	 */
	public INodeRegion getRegion()
	{
		// A new PairRegion from the name start to the value end is built on each call. Adjusting
		// it has no effect.
		return new PairRegion(fRegion, fValueRegion);
	}

	/**
	 * Method prohibited to set region. 
	 */
	public void setRegion(INodeRegion region)
	{
		//Do nothing
	}

	/**
	 * Returns region of the name. 
	 */
	public INodeRegion getNameRegion()
	{
		return fRegion;
	}
	
	/**
	 * Sets region of the name. 
	 */
	public void setNameRegion(INodeRegion region)
	{
		fRegion = region;
	}

	protected INodeRegion fValueRegion;
	
	/**
	 * Returns region of the value. 
	 */
	public INodeRegion getValueRegion()
	{
		return fValueRegion;
	}
	
	/**
	 * Sets region of the value. 
	 */
	public void setValueRegion(INodeRegion region)
	{
		fValueRegion = region;
	}

	/**
	 * Returns value of the attribute 
	 */
	public String getValue()
	{
		return XMLUtils.getValue(this);
	}

	protected boolean isSame(XMLNode node)
	{
		// The type is compared before the cast. Regions compare by start and length when they are
		// NodeRegions.
		if(node.getNodeType()!=getNodeType()) return false;
		XMLAttr attr = (XMLAttr)node;
		return
			getEqualOffset()==attr.getEqualOffset() &&
			StringUtils.equals(getName(), attr.getName()) &&
			StringUtils.equals(getNameRegion(), attr.getNameRegion()) &&
			StringUtils.equals(getValueRegion(), attr.getValueRegion());
	}
}
