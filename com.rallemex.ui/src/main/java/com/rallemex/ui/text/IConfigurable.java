package com.rallemex.ui.text;

import org.eclipse.jface.util.PropertyChangeEvent;

/**
 * Something that follows preference changes. Drivers call changeConfiguration for every event and
 * redraw when affectsTextPresentation is true.
 */
public interface IConfigurable {
	boolean affectsTextPresentation(PropertyChangeEvent event);

	void changeConfiguration(PropertyChangeEvent event);
}
