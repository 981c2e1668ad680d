/*
 * Serves as the activator of the XML bundle and keeps the running instance in a static field that
 * the constructor sets and stop clears. Static helpers wrap a message or an exception in an ERROR
 * status under PLUGIN_ID and write it to the plugin log. The plugin also builds two objects lazily
 * and caches them: a chained preference store and the XML text tools. getDefault and the logging
 * helpers work only while an instance is active.
 */
package com.rallemex.xml.internal;

import com.rallemex.ui.internal.UIPlugin;
import com.rallemex.ui.text.TextTools;
import com.rallemex.xml.text.XMLTextTools;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.texteditor.ChainedPreferenceStore;
import org.osgi.framework.BundleContext;

/**
 * The main plugin class to be used in the desktop.
 */
public class XMLPlugin extends AbstractUIPlugin {
	public static final String PLUGIN_ID = "com.rallemex.xml"; //$NON-NLS-1$
	//The shared instance.
	private static XMLPlugin plugin;


	public static XMLPlugin getDefault() {
		return plugin;
	}
	
	/**
	 * Requires an active plugin, because the plugin field is null before construction and after
	 * stop.
	 */
	public static void log(IStatus status) {
		plugin.getLog().log(status);
	}
	
	public static void log(Throwable e) {
		log(new Status(IStatus.ERROR, PLUGIN_ID, 0, "Internal", e));//$NON-NLS-1$
	}

	public static void logErrorMessage(String message) {
		log(new Status(IStatus.ERROR, PLUGIN_ID, 0, message, null));
	}
	
	private TextTools fTextTools;
	
	private IPreferenceStore fCombinedPreferenceStore;
	/**
	 * The constructor.
	 */
	public XMLPlugin() {
		super();
		plugin=this;
	}

	/**
	 * This method is called upon plug-in deactivation
	 */
	public void stop(BundleContext context) throws Exception {
		// The field is cleared before the superclass shuts down, so static callers stop reaching
		// this instance from this point on.
		plugin=null;
		super.stop(context);
	}

	public IPreferenceStore getCombinedPreferenceStore() {
		if (fCombinedPreferenceStore == null) {
			IPreferenceStore editorsStore = EditorsUI.getPreferenceStore();
			IPreferenceStore uiStore = UIPlugin.getDefault().getPreferenceStore();
			// The chained store takes each value from the first store that has it, so this
			// plugin's settings override the UI plugin's, which override the shared editor
			// settings.
			fCombinedPreferenceStore = new ChainedPreferenceStore( new IPreferenceStore[] {getPreferenceStore(), uiStore, editorsStore} );
		}
		return fCombinedPreferenceStore;
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one XMLTextTools.
	 */
	public synchronized TextTools getTextTools() {
		if (fTextTools == null)
			fTextTools = new XMLTextTools(getPreferenceStore());
		return fTextTools;
	}
}
