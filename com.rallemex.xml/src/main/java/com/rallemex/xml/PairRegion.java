package com.rallemex.xml;

/**
 * Spans from the start region's start to the end region's end. A missing part falls back to the
 * other one. The setters do nothing, so shifts must be applied to the parts.
 */
public class PairRegion implements INodeRegion
{
	private INodeRegion fStartRegion;
	private INodeRegion fEndRegion;

	/**
	 * Pair of the regions
	 * @param startRegion
	 * @param endRegion
	 */
	public PairRegion(INodeRegion startRegion, INodeRegion endRegion)
	{
		fStartRegion = startRegion;
		fEndRegion = endRegion;
	}

	/* (non-Javadoc)
	 * @see com.rallemex.xml.INodeRegion#adjustLength(int)
	 */
	public void adjustLength(int length)
	{
		// Do nothing
	}

	/* (non-Javadoc)
	 * @see com.rallemex.xml.INodeRegion#adjustStart(int)
	 */
	public void adjustStart(int offset)
	{
		// Do nothing
	}

	/* (non-Javadoc)
	 * @see com.rallemex.xml.INodeRegion#contains(int)
	 */
	public int contains(int offset)
	{
		int start = getStart();
		// With neither part present, the region reports every offset as after it.
		if (start == -1)
			return 1;
		int end = getEnd();
		// Only happens if a part itself reports -1; the region is then treated as open-ended.
		if (end == -1)
			return 0;
		if (offset < start)
			return -1;
		if (offset < end)
			return 0;
		return 1;
	}
	
	/* (non-Javadoc)
	 * @see com.rallemex.xml.INodeRegion#getEnd()
	 */
	public int getEnd()
	{
		if (fEndRegion != null)
			return fEndRegion.getEnd();
		if (fStartRegion != null)
			return fStartRegion.getEnd();
		return -1;
	}

	/* (non-Javadoc)
	 * @see com.rallemex.xml.INodeRegion#getLength()
	 */
	public int getLength()
	{
		int start = getStart();
		if (start != -1)
		{
			int end = getEnd();
			// A start of 10 and an end of 25 give a length of 15.
			if (end != -1)
				return end - start;
		}
		return -1;
	}

	/* (non-Javadoc)
	 * @see com.rallemex.xml.INodeRegion#getStart()
	 */
	public int getStart()
	{
		if (fStartRegion != null)
			return fStartRegion.getStart();
		if (fEndRegion != null)
			return fEndRegion.getStart();
		return -1;
	}

	/* (non-Javadoc)
	 * @see com.rallemex.xml.INodeRegion#setLength(int)
	 */
	public void setLength(int length)
	{
		// Do nothing
	}

	/* (non-Javadoc)
	 * @see com.rallemex.xml.INodeRegion#setStart(int)
	 */
	public void setStart(int start)
	{
		// Do nothing
	}
}
