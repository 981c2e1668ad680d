package com.rallemex.util;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * Enumerates the elements of a collection in its iteration order.
 */
public class Enumerator implements Enumeration {
	private final Iterator fIterator;

	public Enumerator(Collection c) {
		fIterator = c.iterator();
	}

	public boolean hasMoreElements() {
		return fIterator.hasNext();
	}

	public Object nextElement() {
		return fIterator.next();
	}
}
