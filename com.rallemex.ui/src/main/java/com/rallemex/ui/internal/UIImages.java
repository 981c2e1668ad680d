package com.rallemex.ui.internal;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The UI plug-in's shared images, kept in its image registry.
 */
public class UIImages {

	/** The image of icons/full/obj16/fileName in this bundle. */
	public static Image getImage(String fileName) {
		ImageRegistry registry = UIPlugin.getDefault().getImageRegistry();
		Image image = registry.get(fileName);
		if (image == null) {
			registry.put(fileName, AbstractUIPlugin.imageDescriptorFromPlugin(UIPlugin.PLUGIN_ID,
					"icons/full/obj16/" + fileName)); //$NON-NLS-1$
			image = registry.get(fileName);
		}
		return image;
	}
}
