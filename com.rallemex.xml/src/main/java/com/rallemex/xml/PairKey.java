/*
 * Name/value pair used as a key; a null name matches only another null name, while value is
 * dereferenced and must not be null.
 */
package com.rallemex.xml;

public class PairKey
{
	public PairKey(String name, String value)
	{
		this.name = name;
		this.value = value;
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public String getValue()
	{
		return this.value;
	}
	
	public int hashCode()
	{
		int i = 0;
		if (name != null)
			i = name.hashCode();
		// The key's hash is the sum of both hashes, so swapping name and value gives the same
		// hash; equals still tells those keys apart.
		i += value.hashCode();
		return i;
	}

	public boolean equals(Object object)
	{
		if (object == this)
			return true;
		if (object instanceof PairKey)
		{
			PairKey other = (PairKey)object;
			if (name == null)
			{
				if (other.name == null)
					return value.equals(other.value);
			} else
			if (name.equals(other.name))
				return value.equals(other.value);
		}
		return false;
	}

	private String name;
	private String value;
}
