package com.rallemex.xml;

/**
 * Defines an abstract XMLCharacterData node in the document.
 */
public abstract class XMLCharacterData extends XMLNode
{
	/**
	 * Holds the node's text. It is null until setData is called.
	 */
	protected String fData;
	
	/**
	 * Returns data of the CharacterData
	 * @return String
	 */
	public String getData()
	{
		return fData;
	}
	
	/**
	 * Sets data for the CharacterData
	 */
	public void setData(String data)
	{
		fData = data;
	}
}
