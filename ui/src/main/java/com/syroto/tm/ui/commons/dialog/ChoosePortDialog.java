/*
 * Lets the user pick one serial port from all ports held by TargetManager.eINSTANCE, and returns
 * it, or null when the dialog is cancelled. The constructor fills the list and preselects a port;
 * createFilteredList then sorts the entries with ComputerPortComparator.
 */
package com.syroto.tm.ui.commons.dialog;

import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.model.targetmanagement.TargetManager;
import com.syroto.tm.model.util.ComputerPortComparator;
import com.syroto.tm.ui.commons.ComputerPortLabelProvider;

import java.util.Collection;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;
import org.eclipse.ui.dialogs.FilteredList;

public class ChoosePortDialog extends ElementListSelectionDialog
{
	
	private ChoosePortDialog(ComputerPort defaultSelection) {
		super(Display.getDefault().getActiveShell(), new ComputerPortLabelProvider());
		Collection<ComputerPort> computerPorts = TargetManager.eINSTANCE.getComputerPorts().values();
		setElements(computerPorts.toArray());
		setMultipleSelection(false);
		setMessage("Choose the serial port");
		if (defaultSelection == null){
			// The preselection falls back to the manager's default port whenever the caller passes
			// null, which includes every call of the no-argument openDialog.
			defaultSelection = TargetManager.eINSTANCE.getDefaultPort();
		}
		setInitialSelections(new Object[]{defaultSelection});
	}

	public static ComputerPort openDialog(){
		return openDialog(null);
	}
	public static ComputerPort openDialog(ComputerPort defaultSelection){
		ChoosePortDialog dialog = new ChoosePortDialog(defaultSelection);
		int result = dialog.open();
		if (result == Window.OK) {
			return (ComputerPort) dialog.getFirstResult();
		} else {
			return null;
		}
	}
	
	@Override
	protected FilteredList createFilteredList(Composite parent) {
		FilteredList createdFilteredList = super.createFilteredList(parent);
		createdFilteredList.setComparator(new ComputerPortComparator());
		return createdFilteredList;
	}
	

}
