/*
 * Keeps the task markers of files in step with their content after workspace changes.
 * resourceChanged walks the delta on the notifying thread and collects added or content-changed
 * files whose extension has a scanner, then hands them to a system WorkspaceJob. The job reads the
 * task options once, and for each file that still exists it runs the scanner, deletes the
 * non-editable task markers and creates one marker per task. The extension-to-scanner map is built
 * lazily from the extension registry and reached by both threads through a synchronized getter.
 */
package com.rallemex.ui.internal;

import com.rallemex.ui.tasks.AbstractTaskScanner;
import com.rallemex.ui.tasks.Options;
import com.rallemex.ui.tasks.Task;
import com.rallemex.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * Runs the scanners of the extension point com.rallemex.ui.taskScanners on added or changed files
 * with a registered extension, and replaces the files' task markers with the tasks found.
 */
class TaskMarkerUpdater implements IResourceChangeListener {
	private Map<String, IConfigurationElement> fScanners;

	public void resourceChanged(IResourceChangeEvent event) {
		final List<IFile> files = new ArrayList<IFile>();
		try {
			// Non-file resources return true so the visitor descends into them; files return false
			// because they have no children.
			event.getDelta().accept(delta -> {
				IResource resource = delta.getResource();
				if (resource.getType() != IResource.FILE)
					return true;
				// marker-only changes (our own) are not content changes
				if ((delta.getKind() == IResourceDelta.ADDED || (delta.getFlags() & IResourceDelta.CONTENT) != 0)
						&& getScanners().containsKey(resource.getFileExtension()))
					files.add((IFile) resource);
				return false;
			});
		} catch (CoreException e) {
			UIPlugin.log(e);
		}
		if (files.isEmpty())
			return;
		WorkspaceJob job = new WorkspaceJob("Task tags") { //$NON-NLS-1$
			public IStatus runInWorkspace(IProgressMonitor monitor) {
				Options options = new Options(UIPlugin.getDefault().getPreferenceStore());
				for (IFile file : files) {
					try {
						// A file deleted between the event and the job is skipped, and a
						// CoreException on one file is logged without stopping the rest.
						if (file.exists())
							update(file, options);
					} catch (CoreException e) {
						UIPlugin.log(e);
					}
				}
				return Status.OK_STATUS;
			}
		};
		// A system job does not show in the progress views.
		job.setSystem(true);
		job.schedule();
	}

	private void update(IFile file, Options options) throws CoreException {
		// A new scanner is instantiated from the class attribute for every file; the lookup finds
		// an element because only files with a registered extension were collected.
		AbstractTaskScanner scanner = (AbstractTaskScanner) getScanners().get(file.getFileExtension())
				.createExecutableExtension("class"); //$NON-NLS-1$
		Task[] tasks = scanner.scan(file, options);
		// user-made tasks are editable and stay
		for (IMarker marker : file.findMarkers(IMarker.TASK, false, IResource.DEPTH_ZERO)) {
			// A marker without USER_EDITABLE counts as editable and is kept; only markers that say
			// false, as those created below do, are deleted.
			if (!marker.getAttribute(IMarker.USER_EDITABLE, true))
				marker.delete();
		}
		// The old scanner markers are already gone, so a null result leaves only user tasks.
		if (tasks == null)
			return;
		for (Task task : tasks) {
			// Marker CHAR_END is exclusive, so 1 is added to getSourceEnd; a source end of 19
			// gives CHAR_END 20.
			file.createMarker(IMarker.TASK, Map.of(IMarker.MESSAGE, task.getMessage(), IMarker.PRIORITY,
					task.getPriority(), IMarker.LINE_NUMBER, task.getSourceLineNumber(), IMarker.CHAR_START,
					task.getSourceStart(), IMarker.CHAR_END, task.getSourceEnd() + 1, IMarker.USER_EDITABLE,
					Boolean.FALSE));
		}
	}

	/** The scanner elements by file extension. */
	private synchronized Map<String, IConfigurationElement> getScanners() {
		if (fScanners == null) {
			fScanners = new HashMap<String, IConfigurationElement>();
			for (IConfigurationElement element : Platform.getExtensionRegistry()
					.getConfigurationElementsFor(UIPlugin.PLUGIN_ID, "taskScanners")) { //$NON-NLS-1$
				// An extension listed by several scanners maps to the element read last.
				for (String extension : StringUtils.split(element.getAttribute("extensions"), ',')) //$NON-NLS-1$
					fScanners.put(extension, element);
			}
		}
		return fScanners;
	}
}
