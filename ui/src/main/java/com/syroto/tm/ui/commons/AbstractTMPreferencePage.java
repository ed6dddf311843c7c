/*
 * Base for preference pages whose field editors are laid out in a grid and read from and write to
 * the plug-in's own preference store. Subclasses pass a page description to the constructor, add
 * their editors, and can use createGroup to put related editors under a titled frame; init does
 * nothing.
 */
package com.syroto.tm.ui.commons;

import com.syroto.tm.ui.Activator;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public abstract class AbstractTMPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {	
	protected static final String USM = "  ";

	public AbstractTMPreferencePage(String description) {
		super(GRID);
		setDescription(description);
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
	}

	@Override
	public void init(IWorkbench workbench) {
		// nothing to do
	}

	protected Group createGroup(String title) {
		Group group = new Group(getFieldEditorParent(), SWT.NONE);
		group.setText(title);
		GridLayoutFactory.swtDefaults().applyTo(group);
		// The group fills the width of two grid columns of the page and has a 5-pixel gap above
		// it, so groups stack as separate framed blocks.
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).span(2, 1).indent(0, 5).applyTo(group);
		return group;
	}
}
