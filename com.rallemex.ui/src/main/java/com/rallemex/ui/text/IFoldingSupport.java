package com.rallemex.ui.text;

import org.eclipse.jface.text.source.projection.ProjectionViewer;

/**
 * Keeps the projection annotations of an editor's projection viewer up to date.
 */
public interface IFoldingSupport {
	void install(ProjectionViewer viewer);

	void uninstall();
}
