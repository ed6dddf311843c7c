/*
 * Tests drive the RAM memory page and the write dialog through their own SWT widgets, reaching
 * private fields by reflection. Symbols come from temporary files written by symbols(). The dialog
 * gets a dynamic proxy port that keeps the listener passed to addRamListener and, when replies is
 * true, answers requestRamValue through it with the four bytes 0x10 to 0x13. The proxy records
 * every write* call as text in written. During each write, message boxes are read and closed by a
 * task queued before the default button fires, and their titles are collected in told.
 */
package com.syroto.tm.ui.memory.ram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.syroto.tm.core.services.memory.IRamListener;
import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.model.targetmanagement.PortState;
import com.syroto.tm.model.targetmanagement.TargetmanagementFactory;
import com.syroto.tm.model.targetmanagement.TargetmanagementPackage;
import com.syroto.tm.model.targetmanagement.TargetmanagementPackage.Literals;
import com.syroto.tm.testing.OsgiTestRunner;
import com.syroto.tm.ui.memory.WriteMemoryDialog;
import com.wavecom.spm.model.wpkg.MemorySymbol;
import com.wavecom.spm.model.wpkg.util.SymbolsParser;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

/**
 * The Memory Access view: application symbols of a symbols file, and the dialog that writes a RAM
 * symbol (fw_tick_count, 4 bytes at 0x180010, holding 10 11 12 13) on an opened port.
 */
@RunWith(OsgiTestRunner.class)
public class RamMemoryPageTest {

	/**
	 * A fresh directory for each test; every symbols file is created in it.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Display display = Display.getDefault();

	private final Shell shell = new Shell(display);

	/**
	 * Entries of the form "method hexAddress [bytes]", as built by the proxy, so one list compares
	 * call, address and payload together.
	 */
	private final List<String> written = new ArrayList<String>();

	/**
	 * Titles of the message boxes found over the dialog during write(), in the order they were
	 * closed.
	 */
	private final List<String> told = new ArrayList<String>();

	/**
	 * Set by the proxy on addRamListener; its requestRamValue reply goes through this field, so
	 * the dialog must register its listener before it asks for a value.
	 */
	private IRamListener ram;

	@After
	public void dispose() {
		// Dialogs here are parented to this shell, so disposing it also disposes any dialog still
		// open.
		shell.dispose();
	}

	@Test
	public void symbolsOfAFileAreKeptWhateverTheFilterAndWaitForAChoice() throws Exception {
		ComputerPort port = TargetmanagementFactory.eINSTANCE.createComputerPort();
		port.eSet(Literals.COMPUTER_PORT__STATE, PortState.OPENED);
		port.eSet(port.eClass().getEStructuralFeature(TargetmanagementPackage.COMPUTER_PORT__TARGET), TargetmanagementFactory.eINSTANCE.createTarget());
		RamMemoryPage page = new RamMemoryPage(port);
		page.createControl(shell);
		((Text) field(page, "symbolsFileText")).setText(symbols("app_counter,00190000,4,RAM", "app_name,00190010,20,RAM,ascii")); //$NON-NLS-1$ //$NON-NLS-2$
		Button refresh = (Button) field(page, "refreshButton"); //$NON-NLS-1$
		// Refresh reads the file named in the text field; its two lines give two rows.
		select(refresh, true);
		assertEquals(2, shown(page));
		// With no row selected the write button stays disabled.
		assertFalse("no symbol chosen, nothing to write", ((Button) field(page, "writeBtn")).isEnabled()); //$NON-NLS-1$ //$NON-NLS-2$

		// loaded while the application symbols are hidden, shown once they are asked for
		Button application = (Button) field(page, "showAppSymbolsButton"); //$NON-NLS-1$
		// Hide the application symbols, then reload with them hidden.
		select(application, false);
		select(refresh, true);
		// The symbols are loaded but filtered out, so the table has no rows.
		assertEquals(0, shown(page));
		select(application, true);
		// Turning the filter back on shows both symbols again without another refresh, so the
		// loaded list was kept while hidden.
		assertEquals(2, shown(page));
		page.dispose();
	}

	@Test
	public void writeSendsTheValueOnceToTheRamOfTheSymbol() throws Exception {
		// With replies, the current value 10 11 12 13 is read before the value is typed.
		WriteMemoryDialog dialog = open(true);
		set(dialog, "valueTxt", "AA BB"); //$NON-NLS-1$ //$NON-NLS-2$
		// "AA BB" gives two of the four bytes, so the first two read bytes 0x10 and 0x11 fill the
		// front: [16, 17, 170, 187]. toHexString prints the address 0x180010 as 180010.
		write(dialog);
		// padded at the front with the bytes read
		assertEquals(Arrays.asList("writeRam 180010 [16, 17, 170, 187]"), written); //$NON-NLS-1$

		// decimal values, the address still in hexadecimal
		written.clear();
		// A new dialog for the second write, again with the value read.
		dialog = open(true);
		((Button) field(dialog, "btnHexa")).setSelection(false); //$NON-NLS-1$
		((Button) field(dialog, "btnDecimal")).setSelection(true); //$NON-NLS-1$
		set(dialog, "valueTxt", "1 2 3 4"); //$NON-NLS-1$ //$NON-NLS-2$
		write(dialog);
		// In decimal each number is one byte, taken as typed; the address is still printed from
		// the int in hex.
		assertEquals(Arrays.asList("writeRam 180010 [1, 2, 3, 4]"), written); //$NON-NLS-1$
	}

	@Test
	public void aWrongInputIsToldAndKeptUntilCorrected() throws Exception {
		WriteMemoryDialog dialog = open(true);
		set(dialog, "addrTxt", "0xZZ"); //$NON-NLS-1$ //$NON-NLS-2$
		write(dialog);
		// The error box is titled "Number format" and no write reaches the port.
		assertEquals(Arrays.asList("Number format"), told); //$NON-NLS-1$
		assertEquals(Collections.emptyList(), written);
		set(dialog, "addrTxt", "0x180010"); //$NON-NLS-1$ //$NON-NLS-2$
		write(dialog);
		assertEquals(Arrays.asList("writeRam 180010 [16, 17, 18, 19]"), written); //$NON-NLS-1$

		// a short value before the symbol's bytes are read: nothing to pad with yet
		told.clear();
		written.clear();
		// Without replies requestRamValue is ignored, so the dialog has no current value.
		dialog = open(false);
		set(dialog, "valueTxt", "AA"); //$NON-NLS-1$ //$NON-NLS-2$
		// One byte of four, with no read bytes to pad it, is refused with "Current value" and
		// nothing is written.
		write(dialog);
		assertEquals(Arrays.asList("Current value"), told); //$NON-NLS-1$
		assertEquals(Collections.emptyList(), written);
	}

	private WriteMemoryDialog open(boolean replies) throws Exception {
		// The handler returns null for every call and acts only on the three method names below.
		ComputerPort port = (ComputerPort) Proxy.newProxyInstance(ComputerPort.class.getClassLoader(), new Class<?>[] { ComputerPort.class },
				(proxy, method, args) -> {
					if ("addRamListener".equals(method.getName())) { //$NON-NLS-1$
						ram = (IRamListener) args[0];
					} else if ("requestRamValue".equals(method.getName()) && replies) { //$NON-NLS-1$
						// args[0] is the requested address; it is echoed back with the fixed four
						// bytes.
						ram.inResponse((Integer) args[0], Arrays.asList(0x10, 0x11, 0x12, 0x13));
					} else if (method.getName().startsWith("write")) { //$NON-NLS-1$
						// The prefix catches any method whose name starts with write; args[1] is
						// printed through its toString.
						written.add(method.getName() + ' ' + Integer.toHexString((Integer) args[0]) + ' ' + args[1]);
					}
					return null;
				});
		// A one-line file yields a single RAM symbol of 4 bytes at 0x180010.
		MemorySymbol symbol = SymbolsParser.parseSymbols(Path.fromOSString(symbols("fw_tick_count,00180010,4,RAM"))).iterator().next(); //$NON-NLS-1$
		WriteMemoryDialog dialog = new WriteMemoryDialog(shell, port, symbol);
		// A non-blocking open lets the test continue, and the loop then dispatches pending events
		// so the proxy's reply reaches the dialog before it is returned.
		dialog.setBlockOnOpen(false);
		dialog.open();
		while (display.readAndDispatch()) {
			// the value read
		}
		return dialog;
	}

	private void write(WriteMemoryDialog dialog) throws Exception {
		Shell dialogShell = dialog.getShell();
		// The task is queued before the button fires: if a modal message box opens, its event loop
		// runs the task, which closes the box and unblocks the press. Otherwise the task runs in
		// the loop below and finds no boxes.
		display.asyncExec(() -> {
			// A successful write may leave the dialog shell disposed; then there is nothing to
			// read.
			for (Shell message : dialogShell.isDisposed() ? new Shell[0] : dialogShell.getShells()) {
				told.add(message.getText());
				message.close();
			}
		});
		// Fires the default button's selection listeners, as pressing it would.
		dialogShell.getDefaultButton().notifyListeners(SWT.Selection, new Event());
		// The loop ends once no event is pending, after the queued task has run.
		while (display.readAndDispatch()) {
			// the messages
		}
	}

	private String symbols(String... lines) throws Exception {
		// Each call makes a new file and writes one line per argument; the path string is
		// returned.
		return Files.write(folder.newFile().toPath(), Arrays.asList(lines)).toString();
	}

	private static int shown(RamMemoryPage page) throws Exception {
		// Counts the table rows left after the page's filter, not the symbols loaded.
		return ((TableViewer) field(page, "symbolsViewer")).getTable().getItemCount(); //$NON-NLS-1$
	}

	private static void select(Button button, boolean selected) {
		button.setSelection(selected);
		// setSelection alone sends no event, so the listeners are notified by hand.
		button.notifyListeners(SWT.Selection, new Event());
	}

	private static void set(Object owner, String text, String value) throws Exception {
		((Text) field(owner, text)).setText(value);
	}

	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField only looks at the runtime class itself, not its superclasses.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
