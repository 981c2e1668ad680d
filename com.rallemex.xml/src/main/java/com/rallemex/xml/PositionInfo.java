/*
 * Records a position while walking nodes: the current node, its type and index, plus a stack of
 * child indices with one entry per level entered.
 */
package com.rallemex.xml;

/**
 * Stores position info while iterating nodes
 *
 */
public class PositionInfo
{
	private static final int EMPTY_INDICES[] = new int[0];
	
	public PositionInfo()
	{
		reset();
	}
	
	public void reset()
	{
		index = -1;
		node = null;
		nodeType = -1;
		fLevel = 0;
	}
	
	public int index;
	public XMLNode node;
	public int nodeType;
	private int fLevel;
	private int fIndices[] = EMPTY_INDICES;
	
	public int[] getIndices()
	{
		// Returns a copy trimmed to the current level, so callers cannot alter the stack.
		if(fLevel==0) return EMPTY_INDICES;
		int indices[] = new int[fLevel];
		System.arraycopy(fIndices, 0, indices, 0, fLevel);
		return indices;
	}
	
	public int getLevel()
	{
		return fLevel;
	}
	
	public void enter(int index)
	{
		if(fLevel==fIndices.length)
		{
			// The stack grows by two slots when full; reset clears the level but keeps the array
			// for reuse.
			int[] indices = new int[fLevel + 2];
			System.arraycopy(fIndices, 0, indices, 0, fLevel);
			fIndices = indices;
		}
		fIndices[fLevel++] = index;
	}
}
