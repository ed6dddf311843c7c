/*
 * Opens the DWL chooser through the static openDialog, which blocks, after queuing an asyncExec
 * that runs inside the dialog's event loop, finds the chooser by its title and presses OK or
 * closes the chooser. With no file given the test expects null; with a file it expects that file's
 * absolute form. The remembered "dwl" preference is reset after each test so one test's choice
 * does not carry into another.
 */
package com.syroto.tm.ui.commons.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.syroto.tm.testing.OsgiTestRunner;
import com.syroto.tm.ui.Activator;

import java.io.File;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The file chooser of the Download action and of the Browse buttons: what OK gives back.
 */
@RunWith(OsgiTestRunner.class)
public class ChooseFileDialogTest {

	private final Display display = Display.getDefault();

	@After
	public void clean() {
		Activator.getDefault().getPreferenceStore().setToDefault("TMChooseFileDialog.dwl"); //$NON-NLS-1$
	}

	@Test
	public void okWaitsForAFileName() throws Exception {
		// The press is queued before openDialog, since openDialog only returns once the chooser is
		// closed.
		pressOkOnceShown();
		assertNull(ChooseFileDialog.openDialog("dwl")); //$NON-NLS-1$

		File dwl = File.createTempFile("app", ".dwl"); //$NON-NLS-1$ //$NON-NLS-2$
		dwl.deleteOnExit();
		pressOkOnceShown();
		// The result is compared with getAbsoluteFile, so a relative temp path would still match.
		assertEquals(dwl.getAbsoluteFile(), ChooseFileDialog.openDialog("dwl", dwl)); //$NON-NLS-1$
	}

	/** Presses OK in the chooser as soon as it shows, or closes it when OK is disabled. */
	private void pressOkOnceShown() {
		display.asyncExec(() -> {
			for (Shell shell : display.getShells()) {
				if (!shell.isDisposed() && "Choose the DWL file".equals(shell.getText())) { //$NON-NLS-1$
					Button ok = okButton(shell);
					if (ok.isEnabled()) {
						ok.notifyListeners(SWT.Selection, new Event());
					} else {
						shell.close();
					}
				}
			}
		});
	}

	private static Button okButton(Control control) {
		// The OK button is recognised by the OK_ID held as its data; the search descends depth
		// first and gives null when no such button exists.
		if (control instanceof Button && Integer.valueOf(IDialogConstants.OK_ID).equals(control.getData())) {
			return (Button) control;
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				Button ok = okButton(child);
				if (ok != null) {
					return ok;
				}
			}
		}
		return null;
	}
}
