/*
 * Stand-in for the installed-packages view of the package manager of another product (outside code
 * that no registry serves): only the members TM calls.
 */
package com.wavecom.spm.pluginmanager.ui.views;

import com.wavecom.spm.pluginmanager.ui.viewer.InstalledPackageTreeViewer;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.part.ViewPart;

/**
 * The view of the installed packages. Its tree's context menu is registered under the view id, with
 * an "additions" group, so that other plug-ins contribute <code>popup:</code> commands to it; the
 * tree is the view's selection provider.
 */
public class InstalledPlugins extends ViewPart {

	/** The id of the view, also the id of its context menu. */
	public static final String ID = "com.wavecom.spm.pluginmanager.ui.views.InstalledPlugins"; //$NON-NLS-1$

	private static InstalledPackageTreeViewer installedPackageTree;

	private InstalledPackageTreeViewer tree;

	/**
	 * @return the tree of the open view, or null when the view is not open
	 */
	public static InstalledPackageTreeViewer getInstalledPackageTree() {
		return installedPackageTree;
	}

	@Override
	public void createPartControl(Composite parent) {
		tree = new InstalledPackageTreeViewer(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL);
		tree.expandToLevel(2);
		MenuManager menuManager = new MenuManager();
		menuManager.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
		tree.getControl().setMenu(menuManager.createContextMenu(tree.getControl()));
		getSite().registerContextMenu(menuManager, tree);
		getSite().setSelectionProvider(tree);
		installedPackageTree = tree;
	}

	@Override
	public void setFocus() {
		tree.getControl().setFocus();
	}

	@Override
	public void dispose() {
		if (installedPackageTree == tree) {
			installedPackageTree = null;
		}
		super.dispose();
	}
}
