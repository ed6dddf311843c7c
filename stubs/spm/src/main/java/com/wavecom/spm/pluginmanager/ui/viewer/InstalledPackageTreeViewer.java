/*
 * Stand-in for the installed-package tree of the package manager of another product (outside code
 * that no registry serves): only the members TM calls.
 */
package com.wavecom.spm.pluginmanager.ui.viewer;

import com.wavecom.spm.model.wpkg.Application;
import com.wavecom.spm.model.wpkg.Firmware;
import com.wavecom.spm.model.wpkg.InstalledRepository;
import com.wavecom.spm.model.wpkg.WPackage;
import com.wavecom.spm.model.wpkg.WPackageManager;

import java.util.List;

import org.eclipse.jface.viewers.IElementComparer;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * The tree of the installed packages: a "Firmware packages" node (the repository's firmware list
 * itself) holding the {@link Firmware} objects, and an "Application packages" node (the application
 * list) holding the {@link Application} objects. Elements are compared by identity.
 */
public class InstalledPackageTreeViewer extends TreeViewer {

	/**
	 * Creates the tree and fills it with the installed packages.
	 * 
	 * @param parent
	 *            the parent of the tree
	 * @param style
	 *            the SWT style of the tree
	 */
	public InstalledPackageTreeViewer(Composite parent, int style) {
		super(parent, style);
		setComparer(new IElementComparer() {
			@Override
			public boolean equals(Object a, Object b) {
				return a == b;
			}

			@Override
			public int hashCode(Object element) {
				return System.identityHashCode(element);
			}
		});
		setContentProvider(new PackageContentProvider());
		setLabelProvider(new PackageLabelProvider());
		setInput(WPackageManager.instance.getInstalledRepository());
	}

	private InstalledRepository getRepository() {
		return (InstalledRepository) getInput();
	}

	/**
	 * The repository's two lists, then their packages.
	 */
	private class PackageContentProvider implements ITreeContentProvider {

		@Override
		public Object[] getElements(Object input) {
			InstalledRepository repository = (InstalledRepository) input;
			return new Object[] { repository.getFirmwares(), repository.getApplications() };
		}

		@Override
		public Object[] getChildren(Object element) {
			return element instanceof List<?> ? ((List<?>) element).toArray() : new Object[0];
		}

		@Override
		public Object getParent(Object element) {
			if (element instanceof Firmware) {
				return getRepository().getFirmwares();
			}
			if (element instanceof Application) {
				return getRepository().getApplications();
			}
			return null;
		}

		@Override
		public boolean hasChildren(Object element) {
			return element instanceof List<?> && !((List<?>) element).isEmpty();
		}
	}

	/**
	 * Package nodes show the name and version of the package.
	 */
	private class PackageLabelProvider extends LabelProvider {

		@Override
		public String getText(Object element) {
			if (element == getRepository().getFirmwares()) {
				return "Firmware packages"; //$NON-NLS-1$
			}
			if (element == getRepository().getApplications()) {
				return "Application packages"; //$NON-NLS-1$
			}
			if (element instanceof WPackage) {
				WPackage installed = (WPackage) element;
				return installed.getIdentifier().getName() + ' ' + installed.getIdentifier().getVersion();
			}
			return super.getText(element);
		}

		@Override
		public Image getImage(Object element) {
			return PlatformUI.getWorkbench().getSharedImages().getImage(
					element instanceof List<?> ? ISharedImages.IMG_OBJ_FOLDER : ISharedImages.IMG_OBJ_ELEMENT);
		}
	}
}
