package com.syroto.tm.ui.preferences;

import static org.junit.Assert.assertEquals;

import com.syroto.tm.hlservices.preferences.HLServicesPreferenceInitializer;
import com.syroto.tm.testing.OsgiTestRunner;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The characters replacement map of the traces format page, as edited, saved on OK and read back when
 * the page opens again.
 */
@RunWith(OsgiTestRunner.class)
public class FormatTracesPreferencePageTest {

	private final Shell shell = new Shell();

	@After
	public void dispose() throws Exception {
		shell.dispose();
		// Removed and flushed so the next page opens on the default map.
		HLServicesPreferenceInitializer.getPreferenceNode().remove("TRACE__FORMAT__REMPLACEMENT_CHAR_MAP"); //$NON-NLS-1$
		HLServicesPreferenceInitializer.getPreferenceNode().flush();
	}

	@Test
	public void aDoubleQuoteIsRefusedSoThePageOpensAgain() {
		FormatTracesPreferencePage page = new FormatTracesPreferencePage();
		Table table = open(page);
		// The first row's replacement before the edit.
		String value = table.getItem(0).getText(1);
		// the warning on the unsupported syntax is closed as the user would
		final Display display = shell.getDisplay();
		// The warning blocks the edit until it is closed, so a timer closes it, checking every 100
		// ms until the shell is disposed.
		display.timerExec(100, new Runnable() {
			public void run() {
				for (Shell open : display.getShells()) {
					if ("Unsupported syntax".equals(open.getText())) { //$NON-NLS-1$
						open.close();
					}
				}
				if (!shell.isDisposed()) {
					display.timerExec(100, this);
				}
			}
		});
		page.new MapCellModifier().modify(table.getItem(0), "REMPLACEMENT_COL", "a\"b"); //$NON-NLS-1$ //$NON-NLS-2$
		page.performOk();

		// A new page reads the saved map. Same rows and an unchanged first replacement mean the
		// quote was not saved.
		Table again = open(new FormatTracesPreferencePage());
		assertEquals(table.getItemCount(), again.getItemCount());
		assertEquals(value, again.getItem(0).getText(1));
	}

	/** Creates the page in the shell, as the preferences dialog does, and returns its table. */
	private Table open(FormatTracesPreferencePage page) {
		page.createControl(shell);
		// Both pages go in the same shell, so the last table found belongs to the newest page.
		return find(shell);
	}

	/**
	 * Searches depth first, and the last table found wins.
	 */
	private static Table find(Composite parent) {
		Table found = null;
		for (Control child : parent.getChildren()) {
			if (child instanceof Table) {
				found = (Table) child;
			} else if (child instanceof Composite && find((Composite) child) != null) {
				found = find((Composite) child);
			}
		}
		return found;
	}
}
