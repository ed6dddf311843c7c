/*
 * Stand-in for the HTML help book of the package manager of another product (outside code that no
 * registry serves): only the members TM calls, in the shape EMF generates.
 */
package com.wavecom.spm.core.pkg.impl;

import com.wavecom.spm.core.pkg.HtmlHelpBook;
import com.wavecom.spm.core.pkg.PkgPackage;

import org.eclipse.emf.ecore.EClass;

/**
 * An implementation of the model object '<em><b>Html Help Book</b></em>'.
 */
public class HtmlHelpBookImpl extends PackedResourceImpl implements HtmlHelpBook {

	protected HtmlHelpBookImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return PkgPackage.Literals.HTML_HELP_BOOK;
	}
}
