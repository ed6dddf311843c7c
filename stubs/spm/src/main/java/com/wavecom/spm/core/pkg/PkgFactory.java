/*
 * Stand-in for the core model factory of the package manager of another product (outside code that
 * no registry serves): only the members TM calls, in the shape EMF generates.
 */
package com.wavecom.spm.core.pkg;

import org.eclipse.emf.ecore.EFactory;

/**
 * The <b>Factory</b> of the packed resources.
 * 
 * @see com.wavecom.spm.core.pkg.PkgPackage
 */
public interface PkgFactory extends EFactory {

	/** The singleton instance of the factory. */
	PkgFactory eINSTANCE = com.wavecom.spm.core.pkg.impl.PkgFactoryImpl.init();

	/**
	 * @return a new object of class '<em>Packed Resource</em>'
	 */
	PackedResource createPackedResource();

	/**
	 * @return a new object of class '<em>Html Help Book</em>'
	 */
	HtmlHelpBook createHtmlHelpBook();

	/**
	 * @return the package supported by this factory
	 */
	PkgPackage getPkgPackage();
}
