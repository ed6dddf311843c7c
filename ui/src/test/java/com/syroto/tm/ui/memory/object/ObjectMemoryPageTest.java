/*
 * A dynamic proxy acts as the port: it keeps registered object listeners in a list and records
 * every other call as its method name, its first argument in hex and any second argument.
 * Partitions of MemValue objects at given addresses come from partition(), and bytes(n) gives the
 * values 1 to n. The tests fetch the objects of two partitions and answer each recorded request
 * through a FlashObjectsManager. Others open the write dialog, press its default button and
 * collect the titles of any message shells. One test checks that closing the dialog leaves no
 * listener, and one that a click on the tree's first column header empties the page's rows.
 */
package com.syroto.tm.ui.memory.object;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.syroto.tm.core.services.memory.IObjectListener;
import com.syroto.tm.hlservices.flashobject.MemValue;
import com.syroto.tm.hlservices.flashobject.internal.PartitionBean;
import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.model.targetmanagement.TargetmanagementFactory;
import com.syroto.tm.testing.OsgiTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.progress.IElementCollector;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The Flash Objects view: the objects of the partitions read one after another, the tree's object
 * read again, and the dialog that writes an object, of 8 bytes (1 to 8) at 0x10000001.
 */
@RunWith(OsgiTestRunner.class)
public class ObjectMemoryPageTest {

	private final Display display = Display.getDefault();

	/**
	 * A new shell is made for each test instance and disposed after each test.
	 */
	private final Shell shell = new Shell(display);

	/**
	 * Entries look like "requestObjectValue 10000000", which the first test parses back into an
	 * address.
	 */
	private final List<String> asked = new ArrayList<String>();

	private final List<String> told = new ArrayList<String>();

	private final List<IObjectListener> listeners = new ArrayList<IObjectListener>();

	private final ComputerPort port = (ComputerPort) Proxy.newProxyInstance(ComputerPort.class.getClassLoader(),
			new Class<?>[] { ComputerPort.class }, (proxy, method, args) -> {
				switch (method.getName()) {
				case "getName": //$NON-NLS-1$
					return "/dev/ttyTEST"; //$NON-NLS-1$
				case "addObjectListener": //$NON-NLS-1$
					return Boolean.valueOf(listeners.add((IObjectListener) args[0]));
				case "removeObjectListener": //$NON-NLS-1$
					return Boolean.valueOf(listeners.remove(args[0]));
				default:
					// Assumes the first argument is a number: writeObject(0x10000001, [1..8]) is
					// recorded as "writeObject 10000001 [1, 2, 3, 4, 5, 6, 7, 8]".
					asked.add(method.getName() + ' ' + Long.toHexString(((Number) args[0]).longValue()) + (args.length > 1 ? " " + args[1] : "")); //$NON-NLS-1$ //$NON-NLS-2$
					return null;
				}
			});

	@After
	public void dispose() {
		shell.dispose();
	}

	@Test
	public void partitionsExpandedTogetherGetAllTheirObjectsEachReadAfresh() {
		FlashObjectsManager manager = new FlashObjectsManager(port);
		List<Object> a = new ArrayList<Object>();
		List<Object> b = new ArrayList<Object>();
		// Two partitions, of two objects and of one, are fetched before any answer arrives; the
		// monitor is null.
		new RemotePartition().fetchDeferredChildren(partition(0x10000000L, 0x10000001L), collector(a), null);
		new RemotePartition().fetchDeferredChildren(partition(0x10010000L), collector(b), null);
		// Every recorded call is taken as a read request: the hex after "requestObjectValue " is
		// parsed back, e.g. "10000001" gives 0x10000001, and answered with 8 bytes.
		for (int i = 0; i < asked.size(); i++) {
			manager.onObject(Long.valueOf(asked.get(i).substring("requestObjectValue ".length()), 16), bytes(8), 8, 0); //$NON-NLS-1$
		}
		// Both partitions received all their objects, two and one, though they were fetched
		// together.
		assertEquals(2, a.size());
		assertEquals(1, b.size());

		// read again after it grew
		MemValue object = (MemValue) b.get(0);
		// A second answer for the same address, now 16 bytes, updates the MemValue already in the
		// tree instead of being dropped.
		manager.onObject(object.getAddress(), bytes(16), 16, 0);
		assertEquals(bytes(16), object.getValue());
		assertEquals(16, object.getTotalSize());
	}

	@Test
	public void aWriteTakesOnlyItsObjectAndAWrongValueIsKept() throws Exception {
		WriteMemoryDialog dialog = open();
		// another object read meanwhile
		listeners.get(0).onObject(Long.valueOf(0x10000002L), bytes(2), 2, 0);
		write(dialog);
		// Only the dialog's own object is written, at 0x10000001 with its 8 bytes; the read of
		// 0x10000002 is not written back.
		assertEquals(Arrays.asList("writeObject 10000001 " + bytes(8)), asked); //$NON-NLS-1$

		asked.clear();
		dialog = open();
		((Text) field(dialog, AbstractWriteObjectDialog.class, "valueTxt")).setText("1 2 3 4 5 6 7 8 9"); //$NON-NLS-1$ //$NON-NLS-2$
		write(dialog);
		assertEquals(Arrays.asList("Too many values"), told); //$NON-NLS-1$
		assertEquals(Collections.emptyList(), asked);
		assertNotNull("still open", dialog.getShell()); //$NON-NLS-1$
	}

	@Test
	public void escapeLeavesNoListenerOnThePort() {
		WriteMemoryDialog dialog = open();
		// Closing the shell directly, as Escape does, must still remove the listener the dialog
		// registered.
		dialog.getShell().close();
		assertEquals(Collections.emptyList(), listeners);
	}

	@Test
	public void thePartitionHeaderReadsTheSelectedObjectAgain() throws Exception {
		// The page runs on a plain model port, not on the recording proxy.
		ObjectMemoryPage page = new ObjectMemoryPage(TargetmanagementFactory.eINSTANCE.createComputerPort());
		page.createControl(shell);
		PartitionBean partition = partition(0x10000001L);
		MemValue object = partition.getOpenATObjects().iterator().next();
		object.setValue(bytes(8));
		page.partitions.add(partition);
		page.treeViewer.setInput(page.partitions);
		page.treeViewer.expandAll();
		page.treeViewer.setSelection(new StructuredSelection(object));
		// memValues is read by reflection from the superclass of ObjectMemoryPage, where it is
		// declared.
		List<?> rows = (List<?>) field(page, page.getClass().getSuperclass(), "memValues"); //$NON-NLS-1$
		assertFalse(rows.isEmpty());
		// The selection event on column 0 acts as a click on the partition header.
		page.treeViewer.getTree().getColumn(0).notifyListeners(SWT.Selection, new Event());
		assertTrue("emptied for the value asked", rows.isEmpty()); //$NON-NLS-1$
		page.dispose();
	}

	/**
	 * Opening without blocking returns at once, so the test can drive the dialog afterwards.
	 */
	private WriteMemoryDialog open() {
		PartitionBean partition = partition(0x10000001L);
		MemValue object = partition.getOpenATObjects().iterator().next();
		object.setValue(bytes(8));
		object.setTotalSize(8);
		WriteMemoryDialog dialog = new WriteMemoryDialog(shell, port, object, partition);
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	private void write(WriteMemoryDialog dialog) throws Exception {
		// Runs what is already queued before the write, such as work from the listener's onObject.
		while (display.readAndDispatch()) {
			// what the port told
		}
		Shell dialogShell = dialog.getShell();
		// Queued before the press, so it runs inside whichever event loop next dispatches,
		// including one a message box opens, and then closes each child shell after noting its
		// title.
		display.asyncExec(() -> {
			for (Shell message : dialogShell.isDisposed() ? new Shell[0] : dialogShell.getShells()) {
				told.add(message.getText());
				message.close();
			}
		});
		// The default button's selection stands for pressing OK.
		dialogShell.getDefaultButton().notifyListeners(SWT.Selection, new Event());
		while (display.readAndDispatch()) {
			// the messages
		}
	}

	private static PartitionBean partition(long... objects) {
		PartitionBean partition = new PartitionBean(Long.valueOf(0x100AFF00L));
		partition.setName("APPLICATION"); //$NON-NLS-1$
		// Size is the object count and the start id is the first address, so objects must have at
		// least one element.
		partition.setSize(objects.length);
		partition.setStartId(objects[0]);
		partition.setPortId("/dev/ttyTEST"); //$NON-NLS-1$
		for (long object : objects) {
			partition.getOpenATObjects().add(new MemValue(Long.valueOf(object)));
		}
		return partition;
	}

	private static IElementCollector collector(List<Object> added) {
		return new IElementCollector() {

			public void add(Object element, IProgressMonitor monitor) {
				added.add(element);
			}

			public void add(Object[] elements, IProgressMonitor monitor) {
				added.addAll(Arrays.asList(elements));
			}

			public void done() {
			}
		};
	}

	private static List<Integer> bytes(int count) {
		List<Integer> bytes = new ArrayList<Integer>();
		// For example, bytes(3) gives [1, 2, 3], and equal counts give equal lists.
		for (int i = 1; i <= count; i++) {
			bytes.add(Integer.valueOf(i));
		}
		return bytes;
	}

	private static Object field(Object owner, Class<?> type, String name) throws Exception {
		// The declaring class is passed in because getDeclaredField does not search superclasses.
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
