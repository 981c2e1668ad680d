/*
 * Holds a path and a text buffer, and lazily parses the buffer into an XMLDocument the first time
 * one is requested; the path is only stored and returned.
 */
package com.rallemex.xml;

import com.rallemex.buffer.IBuffer;
import com.rallemex.xml.grammars.GrammarManager;

import org.eclipse.core.runtime.IPath;

public class DOMModel implements IDOMModel
{
	/* (non-Javadoc)
	 * @see com.rallemex.xml.IDOMModel#getPath()
	 */
	public IPath getPath()
	{
		return path;
	}

	private IPath path;
	
	/* (non-Javadoc)
	 * @see com.rallemex.xml.IDOMModel#getBuffer()
	 */
	public IBuffer getBuffer()
	{
		return buffer;
	}

	private IBuffer buffer;
	
	public DOMModel(IPath path, IBuffer buffer)
	{
		this.path = path;
		this.buffer = buffer;
	}
	
	private XMLDocument document;
	/* (non-Javadoc)
	 * @see com.rallemex.xml.IDOMModel#getXMLDocument()
	 */
	public XMLDocument getXMLDocument()
	{
		// Parsing happens once a buffer with content exists; a null or empty buffer yields null,
		// and a null parse result leaves the field unset so a later call parses again.
		if(document==null && buffer!=null && buffer.getLength()>0)
		{
			XMLModelParser parser = new XMLModelParser(GrammarManager.getSymbolTable());
			parser.parse(buffer);
			document = parser.getDocument();
		}
		return document;
	}
}
