/*
 * Stand-in for the core package model of the package manager of another product (outside code that
 * no registry serves): only the members TM calls, in the shape EMF generates.
 */
package com.wavecom.spm.core.pkg;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;

/**
 * The <b>Package</b> of the packed resources.
 * 
 * @see com.wavecom.spm.core.pkg.PkgFactory
 * @model kind="package"
 */
public interface PkgPackage extends EPackage {

	/** The package name. */
	String eNAME = "pkg"; //$NON-NLS-1$

	/** The package namespace URI. */
	String eNS_URI = "urn:com.wavecom.spm.core.pkg"; //$NON-NLS-1$

	/** The package namespace name. */
	String eNS_PREFIX = "pkg"; //$NON-NLS-1$

	/** The singleton instance of the package. */
	PkgPackage eINSTANCE = com.wavecom.spm.core.pkg.impl.PkgPackageImpl.init();

	/** The meta object id for the '{@link PackedResource <em>Packed Resource</em>}' class. */
	int PACKED_RESOURCE = 0;

	/** The number of structural features of the '<em>Packed Resource</em>' class. */
	int PACKED_RESOURCE_FEATURE_COUNT = 0;

	/** The meta object id for the '{@link HtmlHelpBook <em>Html Help Book</em>}' class. */
	int HTML_HELP_BOOK = 1;

	/** The number of structural features of the '<em>Html Help Book</em>' class. */
	int HTML_HELP_BOOK_FEATURE_COUNT = PACKED_RESOURCE_FEATURE_COUNT + 0;

	/**
	 * @return the meta object for class '{@link PackedResource <em>Packed Resource</em>}'
	 */
	EClass getPackedResource();

	/**
	 * @return the meta object for class '{@link HtmlHelpBook <em>Html Help Book</em>}'
	 */
	EClass getHtmlHelpBook();

	/**
	 * @return the factory that creates the instances of the model
	 */
	PkgFactory getPkgFactory();

	/**
	 * Defines literals for the meta objects that represent each class.
	 */
	interface Literals {

		/** The meta object literal for the '<em>Packed Resource</em>' class. */
		EClass PACKED_RESOURCE = eINSTANCE.getPackedResource();

		/** The meta object literal for the '<em>Html Help Book</em>' class. */
		EClass HTML_HELP_BOOK = eINSTANCE.getHtmlHelpBook();
	}
}
