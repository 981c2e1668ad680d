package com.rallemex.xml;

/**
 * contains and equals use start and length only, with an exclusive end.
 */
public class NodeRegion implements INodeRegion
{
	public NodeRegion()
	{
		// Do Nothing
	}
	
	/**
	 * Constructs a region
	 * @param start
	 * @param length
	 */
	public NodeRegion(int start, int length)
	{
		fStart = start;
		fLength = length;
	}
	
	protected int fStart;
	protected int fLength;

	/* (non-Javadoc)
	 * @see com.rallemex.xml.INodeRegion#getStart()
	 */
	public int getStart()
	{
		return fStart;
	}
	/* (non-Javadoc)
	 * @see com.rallemex.xml.INodeRegion#setStart(int)
	 */
	public void setStart(int start)
	{
		fStart = start;
	}
	/* (non-Javadoc)
	 * @see com.rallemex.xml.INodeRegion#getLength()
	 */
	public int getLength()
	{
		return fLength;
	}
	/* (non-Javadoc)
	 * @see com.rallemex.xml.INodeRegion#setLength(int)
	 */
	public void setLength(int length)
	{
		fLength = length;
	}
	/**
	 * Returns length + start
	 * @see com.rallemex.xml.INodeRegion#getEnd()
	 */
	public int getEnd()
	{
		return fStart + fLength;
	}
	/* (non-Javadoc)
	 * @see com.rallemex.xml.INodeRegion#adjustStart(int)
	 */
	public void adjustStart(int offset)
	{
		fStart += offset;
	}
	/* (non-Javadoc)
	 * @see com.rallemex.xml.INodeRegion#adjustLength(int)
	 */
	public void adjustLength(int delta)
	{
		fLength += delta;
	}
	
	/* (non-Javadoc)
	 * @see com.rallemex.xml.INodeRegion#contains(int)
	 */
	public int contains(int offset)
	{
		// With start 10 and length 5, offset 9 gives -1, offsets 10 to 14 give 0 and offset 15
		// gives 1.
		int i = offset - fStart;	
		if (i < 0)
			return -1;
		if (i < fLength)
			return 0;
		return 1;
	}

	/**
	 * Returns true if two regions covers same buffer region
	 * @param obj
	 * @return boolean
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof NodeRegion))
			return false;	
		NodeRegion region  = (NodeRegion) obj;
		return
				(getStart() == region.getStart()) &&
				(getLength() == region.getLength());
	}
	
	/**
	 * Returns hascode of the region
	 * @return int
	 */
	public int hashCode() {
		// negative start is returned as is
		if (fStart < 0)
			return fStart;
		// With start 3 and length 7 this gives 3079. Equal regions always hash equally.
		return (fStart << 10) + fLength;
	}	
}
