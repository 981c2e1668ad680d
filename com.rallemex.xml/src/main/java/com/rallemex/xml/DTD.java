/*
 * Scans DTD text, from a whole buffer or a region of it, for ENTITY declarations and keeps two
 * maps: SYSTEM entities from name to literal, and the rest from name to value. The work is lazy:
 * every accessor calls prepare, which parses once until reset discards the maps. The parse loop
 * reads character by character, skipping comments and processing instructions, and uses small
 * scanners that peek before consuming to read names and quoted literals.
 */
package com.rallemex.xml;

import com.rallemex.buffer.IBuffer;
import com.rallemex.buffer.IBufferReader;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DTD
{
	/**
	 * Characters "--"
	 */
	private static final char COMMENT[] = {'-','-'};
	/**
	 * Characters "ENTITY"
	 */
	private static final char ENTITY[] = {'E','N','T','I','T','Y'};
	/**
	 * Characters "SYSTEM"
	 */
	private static final char SYSTEM[] = {'S','Y','S','T','E','M'};
	
	private Map systems;
	private Map entities;
	private IBuffer buffer;
	private int fOffset;
	private int fLength;
	
	/**
	 * Constructs DTD
	 * @param buffer
	 */
	public DTD(IBuffer buffer)
	{
		this.buffer = buffer;
		// -1 tells prepare to read the whole buffer; the region constructor supplies an explicit
		// length instead.
		this.fLength = -1;
	}
	
	/**
	 * Constructs DTD form region of the buffer
	 * @param buffer
	 * @param offset
	 * @param length
	 */
	public DTD(IBuffer buffer, int offset, int length)
	{
		this.buffer = buffer;
		this.fOffset = offset;
		this.fLength = length;
	}
	
	public String getValue(String name)
	{
		prepare();
		return (String)entities.get(name);
	}
	
	public Collection getSystems()
	{
		prepare();
		return systems.values();
	}
	
	public Collection getNames()
	{
		prepare();
		return entities.keySet();
	}
	
	/**
	 * Reset the DTD
	 * @param clearBuffer if set to true then it will erase reference of the buffer 
	 */
	public void reset(boolean clearBuffer)
	{
		systems = null;
		entities = null;
		if(clearBuffer) buffer = null;
	}
	
	/**
	 * Prepares DTD
	 */
	protected void prepare()
	{
		if(entities==null)
		{
			// Empty maps are set first, so a null or empty buffer or a missing reader still gives
			// empty results and does not cause another parse. A parsed map replaces them only if
			// it received at least one entry.
			systems = Collections.EMPTY_MAP;
			entities = Collections.EMPTY_MAP;
			if(buffer!=null && buffer.getLength()>0)
			{
				IBufferReader reader;
				if(fLength==-1)
				{
					reader = buffer.createReader();
				} else
				{
					reader = buffer.createReader(fOffset, fLength);
				}
				if(reader!=null)
				{
					Map systems = new HashMap();
					Map entities = new HashMap();
					parse(reader, entities, systems);
					if(systems.size()>0) this.systems = systems;
					if(entities.size()>0) this.entities = entities;
				}
			}
		}
	}
	
	protected void parse(IBufferReader reader, Map entities, Map systems)
	{
		int c;
		skipSpaces(reader);
		do
		{
			c = reader.read();
			if(c=='<')
			{
				if(reader.skip('!'))
				{
					if(reader.skip(COMMENT))
					{
						scanComment(reader);
					} else
					if(reader.skip(ENTITY))
					{
						skipSpaces(reader);
						// A '%' marks a parameter entity; it is skipped, so parameter and general
						// entities land in the same map.
						if(reader.skip('%')) skipSpaces(reader);
						String name = scanName(reader);
						if(name!=null)
						{
							skipSpaces(reader);
							boolean system = false;
							if(reader.skip(SYSTEM))
							{
								system = true;
								skipSpaces(reader);
							}
							String value = scanLiteral(reader);
							if(value!=null)
							{
								if(system)
								{
									systems.put(name, value);
								} else
								{
									entities.put(name, value);
								}
							}
						}
						// Consumes through the closing '>' whether or not a name and literal were
						// read, so a malformed declaration does not disturb the next one.
						do
						{
							c = reader.read();
						} while(c!='>' && c!=-1);
					}
				} else
				if(reader.skip('?'))
				{
					scanPI(reader);
				}
			}
		} while(c!=-1);
	}
	
	protected String scanLiteral(IBufferReader reader)
	{
		int delim = reader.peek();
		if(delim=='\'' || delim=='"')
		{
			reader.read();
			StringBuffer string = new StringBuffer();
			// Reading stops at the matching quote, a '<' or end of input; "abc" yields abc, while
			// an empty literal yields null and is not stored.
			for(int c;(c=reader.read())!=delim && c!='<' && c!=-1;)
			{
				string.append((char)c);
			}
			if(string.length()>0) return string.toString();
		}
		return null;
	}

	protected boolean skipSpaces(IBufferReader reader)
	{
		int c;
		c = reader.read();
		if(XMLUtils.isSpace(c))
		{
			do
			{
				c = reader.read();
				// At end of input nothing is pushed back, because no character was read past the
				// spaces.
				if(c==-1) return true;
			} while(XMLUtils.isSpace(c));
			reader.unread();
			return true;
		}
		if(c!=-1) reader.unread();
		return false;
	}

	protected void scanComment(IBufferReader reader)
	{
		int c;
		int c1 = -1;
		int c2 = -1;
	    do
	    {
	    	c = reader.read();
	    	// c1 and c2 hold the two previous characters, so the comment ends at the first "-->".
	    	// The opening dashes were consumed by the caller and do not count, so "<!-->" stays
	    	// open.
	    	if(c=='>' && c1=='-' && c2=='-') return;
	    	c2 = c1;
	    	c1 = c;
	    } while(c!=-1);
	}

	protected String scanName(IBufferReader reader)
	{
		int c = reader.peek();
		if(!XMLUtils.isValidNameStartChar(c)) return null;
		reader.read();
		StringBuffer name = new StringBuffer(64);
		name.append((char)c);
		for(;;)
		{
			c = reader.peek();
			if(!XMLUtils.isValidNameChar(c)) break;
			reader.read();
			name.append((char)c);
		}
		return name.toString();
	}

	protected void scanPI(IBufferReader reader)
	{
		scanName(reader);
		int c;
		int c2 = -1;
		do
		{
			c = reader.read();
			// The instruction ends at the first "?>" after the target name.
			if(c=='>' && c2=='?') return;
			c2 = c;
		} while(c!=-1);
	}
}
