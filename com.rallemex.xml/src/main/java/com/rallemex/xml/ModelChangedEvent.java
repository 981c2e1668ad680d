/*
 * Event carrying an ADD, REMOVE or CHANGE type plus the old and new values of what changed.
 */
package com.rallemex.xml;

import java.util.EventObject;

public class ModelChangedEvent extends EventObject
{
	public static final int ADD = 1;
	public static final int REMOVE = 2;
	public static final int CHANGE = 3;
	
	/**
	 * These shared instances have identical fields, so listeners can tell them apart only by
	 * identity.
	 */
	public static final ModelChangedEvent STATE_CHANGE = new ModelChangedEvent(
			ModelChangedEvent.class, CHANGE, null, null);
	public static final ModelChangedEvent CONTENT_CHANGE = new ModelChangedEvent(
			ModelChangedEvent.class, CHANGE, null, null);

	public ModelChangedEvent(Object source, int type, Object oldValue, Object newValue)
	{
		super(source);
		this.type = type;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}
	
	public int getType()
	{
		return type;
	}
	
	public Object getOldValue()
	{
		return oldValue;
	}
	
	public Object getNewValue()
	{
		return newValue;
	}

	private int type;
	private Object oldValue;
	private Object newValue;
}
