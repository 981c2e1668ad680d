/*
 * Mutable start/length span of buffer offsets; in the shown implementations, contains returns -1,
 * 0 or 1 for before, inside or after.
 */
package com.rallemex.xml;

public interface INodeRegion
{
	public abstract int getStart();
	public abstract void setStart(int start);
	public abstract int getLength();
	public abstract void setLength(int length);
	public abstract int getEnd();
	public abstract int contains(int offset);
	public abstract void adjustStart(int delta);
	public abstract void adjustLength(int delta);
}
