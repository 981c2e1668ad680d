/*
 * Builds image descriptors for the XML node icons from files in the plugin bundle and hands them
 * out through an image registry. While the class initializes, each DESC_ field goes through
 * createManagedFromKey, which strips the "_mime." prefix from the key to get the file name under
 * icons/full/obj16 and records the descriptor in a pending map. The first call to getImageRegistry
 * copies every pending entry into a new ImageRegistry and drops the map. After that, get looks
 * images up by the full prefixed key. Descriptors must therefore be created before the registry is
 * first requested.
 */
package com.rallemex.xml.internal;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;

public class XMLImages {
	public static final IPath ICONS_PATH = new Path("$nl$/icons/full");
	private static final String NAME_PREFIX = "_mime.";
	/**
	 * Used to strip the prefix from a key, so "_mime.attr.gif" becomes the file name "attr.gif".
	 */
	private static final int NAME_PREFIX_LENGTH = NAME_PREFIX.length();
	private static final String T_OBJ = "obj16"; //$NON-NLS-1$
	

	public static final String IMG_OBJ_ATTR = NAME_PREFIX + "attr.gif";
	public static final String IMG_OBJ_TAG = NAME_PREFIX + "tag.gif";
	public static final String IMG_OBJ_EMPTYTAG = NAME_PREFIX + "emptytag.gif";
	public static final String IMG_OBJ_COMMENT = NAME_PREFIX + "comment.gif"; //$NON-NLS-1$
	public static final String IMG_OBJ_CDATA = NAME_PREFIX + "cdata.gif"; //$NON-NLS-1$
	public static final String IMG_OBJ_PROC_INSTR = NAME_PREFIX + "proc_instr.gif";
	public static final String IMG_OBJ_DOCTYPE  = NAME_PREFIX + "doctype.gif";
	public static final String IMG_OBJ_NAMESPACE = NAME_PREFIX + "namespace.gif";
	public static final String IMG_OBJ_URL = NAME_PREFIX + "url.gif";

	
	/**
	 * These initializers run in textual order during class initialization, so they see the key
	 * constants above already set.
	 */
	public static final ImageDescriptor DESC_OBJS_ATTR = createManagedFromKey(T_OBJ, IMG_OBJ_ATTR);
	public static final ImageDescriptor DESC_OBJS_TAG = createManagedFromKey(T_OBJ, IMG_OBJ_TAG);
	public static final ImageDescriptor DESC_OBJS_EMPTYTAG = createManagedFromKey(T_OBJ, IMG_OBJ_EMPTYTAG);
	public static final ImageDescriptor DESC_OBJS_COMMENT = createManagedFromKey(T_OBJ, IMG_OBJ_COMMENT);
	public static final ImageDescriptor DESC_OBJS_CDATA = createManagedFromKey(T_OBJ, IMG_OBJ_CDATA);
	public static final ImageDescriptor DESC_OBJS_PROC_INSTR = createManagedFromKey(T_OBJ, IMG_OBJ_PROC_INSTR);
	public static final ImageDescriptor DESC_OBJS_DOCTYPE = createManagedFromKey(T_OBJ, IMG_OBJ_DOCTYPE);
	public static final ImageDescriptor DESC_OBJS_NAMESPACE = createManagedFromKey(T_OBJ, IMG_OBJ_NAMESPACE);
	public static final ImageDescriptor DESC_OBJS_URL = createManagedFromKey(T_OBJ, IMG_OBJ_URL);
	
	private static ImageDescriptor create(String prefix, String name, boolean useMissingImageDescriptor) {
		// For example, the prefix "obj16" and the name "attr.gif" give the bundle-relative path
		// $nl$/icons/full/obj16/attr.gif.
		return createImageDescriptor(ICONS_PATH.append(prefix).append(name), useMissingImageDescriptor);
	}
	
	private static ImageDescriptor createManagedFromKey(String prefix, String key) {
		return createManaged(prefix, key.substring(NAME_PREFIX_LENGTH), key);
	}
	
	private static ImageDescriptor createManaged(String prefix, String name, String key) {
		// Passing true means a file missing from the bundle yields the missing-image descriptor
		// rather than null, so the map never holds null values.
		ImageDescriptor result= create(prefix, name, true);
		if (fgAvoidSWTErrorMap == null) {
			fgAvoidSWTErrorMap = new HashMap();
		}
		fgAvoidSWTErrorMap.put(key, result);
		// A descriptor created after the registry has been built is not added to the registry, and
		// this is reported as an error.
		if (fgImageRegistry != null) {
			XMLPlugin.logErrorMessage("Image registry already defined"); //$NON-NLS-1$
		}
		return result;
	}	

	
	public static ImageDescriptor createImageDescriptor(IPath relativePath, boolean useMissingImageDescriptor) {
		// Returns a URL only when the bundle contains the file; otherwise the flag chooses between
		// the missing-image descriptor and null.
		URL url= FileLocator.find(XMLPlugin.getDefault().getBundle(), relativePath, null);
		if (url != null) {
			return ImageDescriptor.createFromURL(url);
		}
			
		if (useMissingImageDescriptor) {
			return ImageDescriptor.getMissingImageDescriptor();
		}
			
		return null;
	}
	

	/**
	 * These two fields have no initializer, so the static initializers above can fill the map
	 * without being overwritten when class initialization reaches these declarations.
	 */
	private static HashMap fgAvoidSWTErrorMap; // map from image key to ImageDescriptor
	private static ImageRegistry fgImageRegistry;
	
	static ImageRegistry getImageRegistry() {
		if (fgImageRegistry == null) {
			fgImageRegistry = new ImageRegistry();
			for (Iterator iter= fgAvoidSWTErrorMap.keySet().iterator(); iter.hasNext();) {
				String key= (String) iter.next();
				fgImageRegistry.put(key, (ImageDescriptor) fgAvoidSWTErrorMap.get(key));
			}
			// From here on, lookups go only through the registry.
			fgAvoidSWTErrorMap= null;
		}
		return fgImageRegistry;
	}
	
	/**
	 * The registry creates the Image from its descriptor on first use and keeps it for later calls
	 * with the same key.
	 */
	public static Image get(String key) {
		return getImageRegistry().get(key);
	}
	
}
