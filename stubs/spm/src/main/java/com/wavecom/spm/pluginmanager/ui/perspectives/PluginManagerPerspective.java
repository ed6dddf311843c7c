/*
 * Stand-in for the perspective of the package manager of another product (outside code that no
 * registry serves): only what TM opens.
 */
package com.wavecom.spm.pluginmanager.ui.perspectives;

import com.wavecom.spm.pluginmanager.ui.views.InstalledPlugins;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * The package-manager perspective: the installed-packages view alone.
 */
public class PluginManagerPerspective implements IPerspectiveFactory {

	/** The id of the perspective. */
	public static final String ID = "com.wavecom.spm.pluginmanager.ui.perspectives.PluginManagerPerspective"; //$NON-NLS-1$

	@Override
	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
		layout.addView(InstalledPlugins.ID, IPageLayout.LEFT, 0.5f, layout.getEditorArea());
	}
}
