/*
 * Keeps the running plug-in in a static field for getDefault and log. It registers the task marker
 * updater for the workspace's post-change events from start until stop.
 */
package com.rallemex.ui.internal;

import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The shared UI plug-in: its preference store holds the tab and task-tag settings of the editors.
 */
public class UIPlugin extends AbstractUIPlugin {
	public static final String PLUGIN_ID = "com.rallemex.ui"; //$NON-NLS-1$

	private static UIPlugin plugin;

	private final TaskMarkerUpdater fTaskMarkerUpdater = new TaskMarkerUpdater();

	public static UIPlugin getDefault() {
		return plugin;
	}

	public static void log(Throwable e) {
		// Goes through the static instance, so it needs a constructed plug-in.
		plugin.getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, 0, "Internal", e)); //$NON-NLS-1$
	}

	public UIPlugin() {
		super();
		plugin = this;
	}

	public void start(BundleContext context) throws Exception {
		super.start(context);
		ResourcesPlugin.getWorkspace().addResourceChangeListener(fTaskMarkerUpdater,
				IResourceChangeEvent.POST_CHANGE);
	}

	public void stop(BundleContext context) throws Exception {
		// The listener is removed first, so no new resource event schedules a job after the static
		// instance is cleared.
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(fTaskMarkerUpdater);
		plugin = null;
		super.stop(context);
	}
}
