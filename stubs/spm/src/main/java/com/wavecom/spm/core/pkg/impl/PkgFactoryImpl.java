/*
 * Stand-in for the core model factory of the package manager of another product (outside code that
 * no registry serves): only the members TM calls, in the shape EMF generates.
 */
package com.wavecom.spm.core.pkg.impl;

import com.wavecom.spm.core.pkg.HtmlHelpBook;
import com.wavecom.spm.core.pkg.PackedResource;
import com.wavecom.spm.core.pkg.PkgFactory;
import com.wavecom.spm.core.pkg.PkgPackage;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.plugin.EcorePlugin;

/**
 * An implementation of the model <b>Factory</b> of the packed resources.
 */
public class PkgFactoryImpl extends EFactoryImpl implements PkgFactory {

	/**
	 * @return the registered factory, or a new one
	 */
	public static PkgFactory init() {
		try {
			PkgFactory thePkgFactory = (PkgFactory) EPackage.Registry.INSTANCE.getEFactory(PkgPackage.eNS_URI);
			if (thePkgFactory != null) {
				return thePkgFactory;
			}
		} catch (Exception exception) {
			EcorePlugin.INSTANCE.log(exception);
		}
		return new PkgFactoryImpl();
	}

	@Override
	public EObject create(EClass eClass) {
		switch (eClass.getClassifierID()) {
		case PkgPackage.PACKED_RESOURCE:
			return createPackedResource();
		case PkgPackage.HTML_HELP_BOOK:
			return createHtmlHelpBook();
		default:
			throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	@Override
	public PackedResource createPackedResource() {
		return new PackedResourceImpl();
	}

	@Override
	public HtmlHelpBook createHtmlHelpBook() {
		return new HtmlHelpBookImpl();
	}

	@Override
	public PkgPackage getPkgPackage() {
		return (PkgPackage) getEPackage();
	}
}
