/*
 * Stand-in for the resource manager that SWT Designer generates into its users' sources (outside code
 * that no registry serves): only the members TM calls.
 */
package com.swtdesigner;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Images loaded from bundles, cached and owned here: callers do not dispose them.
 */
public final class ResourceManager {

	private static final Map<String, Image> IMAGES = new HashMap<String, Image>();

	private ResourceManager() {
	}

	/**
	 * @param symbolicName
	 *            the symbolic name of the bundle holding the image
	 * @param path
	 *            the path of the image in the bundle
	 * @return the image, or null when the bundle has no such image
	 */
	public static synchronized Image getPluginImage(String symbolicName, String path) {
		String key = symbolicName + '/' + path;
		Image image = IMAGES.get(key);
		if (image == null) {
			ImageDescriptor descriptor = AbstractUIPlugin.imageDescriptorFromPlugin(symbolicName, path);
			if (descriptor != null) {
				image = descriptor.createImage(false);
				if (image != null) {
					IMAGES.put(key, image);
				}
			}
		}
		return image;
	}
}
