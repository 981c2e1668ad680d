/*
 * Listener notified with a ModelChangedEvent when a model changes.
 */
package com.rallemex.xml;

import java.util.EventListener;

public interface IModelChangedListener extends EventListener
{
	public abstract void modelChanged(ModelChangedEvent event);
}
