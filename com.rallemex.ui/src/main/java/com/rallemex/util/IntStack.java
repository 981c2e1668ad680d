/*
 * Values live in fData[0..fSize), and push doubles a full array; for example, the 17th push grows
 * 16 slots to 32.
 */
package com.rallemex.util;

/**
 * A growable LIFO stack of ints.
 */
public class IntStack {
	private int[] fData = new int[16];
	private int fSize;

	public void push(int value) {
		if (fSize == fData.length) {
			int[] data = new int[fSize * 2];
			System.arraycopy(fData, 0, data, 0, fSize);
			fData = data;
		}
		fData[fSize++] = value;
	}

	/**
	 * On an empty stack this throws ArrayIndexOutOfBoundsException.
	 */
	public int pop() {
		return fData[--fSize];
	}

	public int size() {
		return fSize;
	}
}
