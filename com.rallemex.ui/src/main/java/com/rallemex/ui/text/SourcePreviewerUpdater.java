/*
 * Registers one listener on the store that hands each property change to the configuration when it
 * is IConfigurable. The viewer is repainted only if that change affects the presentation. The text
 * widget's dispose listener removes the store listener again.
 */
package com.rallemex.ui.text;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

/**
 * Keeps a preview viewer's colouring in step with a preference store until its text widget is
 * disposed.
 */
public class SourcePreviewerUpdater {

	public SourcePreviewerUpdater(final SourceViewer viewer, final SourceViewerConfiguration configuration,
			final IPreferenceStore store) {
		final IPropertyChangeListener listener = new IPropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				if (configuration instanceof IConfigurable) {
					IConfigurable configurable = (IConfigurable) configuration;
					// The check runs before changeConfiguration, and the invalidation runs after
					// it, so the repaint uses the new styles.
					boolean affects = configurable.affectsTextPresentation(event);
					configurable.changeConfiguration(event);
					if (affects)
						viewer.invalidateTextPresentation();
				}
			}
		};
		store.addPropertyChangeListener(listener);
		// getTextWidget is called here, so the viewer's control must already exist when this
		// constructor runs.
		viewer.getTextWidget().addDisposeListener(e -> store.removePropertyChangeListener(listener));
	}
}
