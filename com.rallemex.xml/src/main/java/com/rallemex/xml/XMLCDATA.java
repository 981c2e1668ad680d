package com.rallemex.xml;

/**
 * Defines a XMLCDATA node in the document.
 */
public class XMLCDATA extends XMLCharacterData
{
	/**
	 * Returns "#cdata" as name of the XMLCDATA node
	 */
	public String getName()
	{
		// The name is fixed for every CDATA node; the text is in getData.
		return "#cdata";
	}

	/**
	 * Returns 4 (CDATA section node) as type of the XMLCDATA node
	 */
	public short getNodeType()
	{
		return CDATA_NODE;
	}
	
	/**
	 * Flag indicating CDATA closed correctly
	 */
	private boolean closed;
	
	/**
	 * Returns true if the close for CDATA metched ']]>' is detected
	 * @return boolean
	 */
	public boolean isClosed()
	{
		// Stays false until setClosed(true) is called.
		return closed;
	}

	/**
	 * Sets closed status of CDATA
	 * @param isClosed
	 */
	public void setClosed(boolean isClosed)
	{
		closed = isClosed;
	}
}
