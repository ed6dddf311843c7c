/*
 * Stand-in for the core package model of the package manager of another product (outside code that
 * no registry serves): only the members TM calls, in the shape EMF generates.
 */
package com.wavecom.spm.core.pkg.impl;

import com.wavecom.spm.core.pkg.HtmlHelpBook;
import com.wavecom.spm.core.pkg.PackedResource;
import com.wavecom.spm.core.pkg.PkgFactory;
import com.wavecom.spm.core.pkg.PkgPackage;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * An implementation of the model <b>Package</b> of the packed resources.
 */
public class PkgPackageImpl extends EPackageImpl implements PkgPackage {

	private EClass packedResourceEClass = null;

	private EClass htmlHelpBookEClass = null;

	private static boolean isInited = false;

	private boolean isCreated = false;

	private boolean isInitialized = false;

	private PkgPackageImpl() {
		super(eNS_URI, PkgFactory.eINSTANCE);
	}

	/**
	 * Creates, registers and initializes the <b>Package</b> for this model, and for any others upon
	 * which it depends.
	 * 
	 * @return the initialized package
	 */
	public static PkgPackage init() {
		if (isInited) {
			return (PkgPackage) EPackage.Registry.INSTANCE.getEPackage(PkgPackage.eNS_URI);
		}
		Object registeredPkgPackage = EPackage.Registry.INSTANCE.get(eNS_URI);
		PkgPackageImpl thePkgPackage = registeredPkgPackage instanceof PkgPackageImpl
				? (PkgPackageImpl) registeredPkgPackage : new PkgPackageImpl();
		isInited = true;
		thePkgPackage.createPackageContents();
		thePkgPackage.initializePackageContents();
		thePkgPackage.freeze();
		EPackage.Registry.INSTANCE.put(PkgPackage.eNS_URI, thePkgPackage);
		return thePkgPackage;
	}

	@Override
	public EClass getPackedResource() {
		return packedResourceEClass;
	}

	@Override
	public EClass getHtmlHelpBook() {
		return htmlHelpBookEClass;
	}

	@Override
	public PkgFactory getPkgFactory() {
		return (PkgFactory) getEFactoryInstance();
	}

	/**
	 * Creates the meta-model objects for the package. This method is guarded to have no affect on
	 * any invocation but its first.
	 */
	public void createPackageContents() {
		if (isCreated) {
			return;
		}
		isCreated = true;
		packedResourceEClass = createEClass(PACKED_RESOURCE);
		htmlHelpBookEClass = createEClass(HTML_HELP_BOOK);
	}

	/**
	 * Completes the initialization of the package and its meta-model. This method is guarded to have
	 * no affect on any invocation but its first.
	 */
	public void initializePackageContents() {
		if (isInitialized) {
			return;
		}
		isInitialized = true;
		setName(eNAME);
		setNsPrefix(eNS_PREFIX);
		setNsURI(eNS_URI);
		htmlHelpBookEClass.getESuperTypes().add(getPackedResource());
		initEClass(packedResourceEClass, PackedResource.class, "PackedResource", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS); //$NON-NLS-1$
		initEClass(htmlHelpBookEClass, HtmlHelpBook.class, "HtmlHelpBook", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS); //$NON-NLS-1$
		createResource(eNS_URI);
	}
}
