package com.rallemex.xml;

public abstract class ParentNode extends XMLNode 
{
	protected int fChildrenCount;

	/**
	 * return count of the children
	 * @return int
	 */
	public int getChildrenCount()
	{
		return fChildrenCount;
	}
	
	/**
	 * The array can be longer than fChildrenCount. Slots past the count are null or stale, so
	 * callers of getChildren must bound loops by getChildrenCount.
	 */
	protected XMLNode fChildren[] = EMPTY_NODES;
	
	/**
	 * Returns children
	 * @return XMLNode[]
	 */
	public XMLNode[] getChildren()
	{
		return fChildren;
	}

	/**
	 * Returns shrinked array of nodes
	 * @return XMLNode[]
	 */
	public XMLNode[] getChildNodes()
	{		
		// When the array is full, the backing array itself is returned, so changes to it alter
		// this node.
		if (fChildrenCount == fChildren.length)
			return fChildren;
		XMLNode nodes[] = new XMLNode[fChildrenCount];
		System.arraycopy(fChildren, 0, nodes, 0, fChildrenCount);
		return nodes;
	}
	
	/**
	 * Appends child node 
	 * @param node
	 */
	public void appendChild(XMLNode node)
	{
		if(fChildrenCount==fChildren.length)
		{
			// Grows by about half, for example 0 to 1 and 4 to 7.
			XMLNode nodes[] = new XMLNode[fChildrenCount * 3 / 2 + 1];
			System.arraycopy(fChildren, 0, nodes, 0, fChildrenCount);
			fChildren = nodes;
		}
		fChildren[fChildrenCount] = node;
		// Only the parent link is set. The node is not removed from a previous parent.
		fChildren[fChildrenCount].fParent = this;
		fChildrenCount++;
	}
	
	/**
	 * Inserts child node at the index; out of range indices are ignored
	 * @param index
	 * @param node
	 */
	public void insertChild(int index, XMLNode node)
	{
		if(index<0 || index>fChildrenCount) return;
		if(index==fChildrenCount)
		{
			appendChild(node);
		} else
		{
			if(fChildrenCount==fChildren.length)
			{
				// Grows by two slots, which is enough for the inserted node.
				XMLNode nodes[] = new XMLNode[fChildrenCount + 1 + 1];
				System.arraycopy(fChildren, 0, nodes, 0, fChildrenCount);
				fChildren = nodes;
			}
			// Shifts the tail right by one to free the index.
			System.arraycopy(fChildren,index,fChildren,index + 1,fChildrenCount - index);
			fChildren[index] = node;
			fChildren[index].fParent = this;
			fChildrenCount++;
		}
	}
	
	/**
	 * Removes child at the index
	 * @param index
	 * @return XMLNode removed node or null if index is out of range
	 */
	public XMLNode removeChild(int index)
	{
		if(index<0 || index>=fChildrenCount) return null;
		
		XMLNode node = fChildren[index];
		
		int leftcount = (fChildrenCount - index) - 1;
        if (leftcount > 0)
            System.arraycopy(fChildren,index + 1,fChildren,index,leftcount);
        // Clears the freed slot so the array no longer holds the removed node.
        fChildren[--fChildrenCount] = null;
        node.fParent = null;
        return node;
	}
	
	/**
	 * Removes child
	 * @param child
	 * @return XMLNode
	 */
	public XMLNode removeChild(XMLNode child)
	{
		for(int i=0;i<fChildrenCount;i++)
		{
			if(fChildren[i]==child) return removeChild(i);
		}
		return null;
	}

	/**
	 * Replaces child node preserving the position
	 * @param oldNode
	 * @param newNode
	 * @return XMLNode
	 */
	public XMLNode replaceChild(XMLNode oldNode, XMLNode newNode)
	{
		if (oldNode == null)
			return null;
		if (newNode == null)
			return removeChild(oldNode);
	
		for(int i=0;i<fChildrenCount;i++)
		{
			if(fChildren[i] == oldNode) return replaceChild(i, newNode);
		}      
		return null;
	}
	
	/**
	 * Replaces node on the provided index preserving the position
	 * @param index
	 * @param newNode 
	 * @return XMLNode replaced node
	 */
	public XMLNode replaceChild(int index, XMLNode newNode)
	{                  
		if(index<0 || index>=fChildrenCount) return null;
		if(newNode==null) return removeChild(index);

		XMLNode oldNode = fChildren[index];
		oldNode.fParent = null;
		fChildren[index] = newNode;
		newNode.fParent = this;    
		return oldNode;
	}
	
	/**
	 * Disposes the children
	 */
	public void dispose()
	{
		if(fChildrenCount>0)
		{
			for(int i=0;i<fChildrenCount;i++)
			{
				// Each child is disposed before the array is dropped.
				fChildren[i].dispose();
			}
			fChildrenCount = 0;
			fChildren = EMPTY_NODES;
		}
		super.dispose();
	}

	protected void reset()
	{
		// Keeps the array and its old references. shrink trims it later.
		fChildrenCount = 0;
	}
	
	protected void shrink()
	{
		if(fChildrenCount>0)
		{
			// Copies to an exact size when unused slots exceed a third of the used ones. For
			// example, 10 used of 16 gives 18 > 10, so it is copied. 10 of 13 gives 9, so only the
			// tail is cleared.
			if((fChildren.length - fChildrenCount)*3 > fChildrenCount)
			{
				XMLNode nodes[] = fChildren;
				fChildren = new XMLNode[fChildrenCount];
				System.arraycopy(nodes, 0, fChildren, 0, fChildrenCount);
			} else
			{
				for(int i=fChildrenCount; i<fChildren.length; i++)
				{
					fChildren[i] = null;
				}
			}
		} else
		{
			fChildren = EMPTY_NODES;
		}
	}
}
