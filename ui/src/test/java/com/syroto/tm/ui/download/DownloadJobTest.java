package com.syroto.tm.ui.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syroto.tm.core.services.detection.IDetectionListener;
import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.model.targetmanagement.OpenAtApplicationBinary;
import com.syroto.tm.model.targetmanagement.PortState;
import com.syroto.tm.model.targetmanagement.Target;
import com.syroto.tm.model.targetmanagement.TargetmanagementFactory;
import com.syroto.tm.model.targetmanagement.TargetmanagementPackage.Literals;
import com.syroto.tm.testing.OsgiTestRunner;
import com.syroto.tm.ui.Activator;
import com.wavecom.spm.model.wpkg.Application;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

/**
 * The checks a download job makes before it downloads a .dwl file to an opened port whose target runs
 * version 1.0.0 of an application and has a 1024-byte Open AT area: the size of an application
 * against that area, a file the target already runs, its working copy and a file that cannot be
 * copied; and an application from the package manager for a port without target.
 */
@RunWith(OsgiTestRunner.class)
public class DownloadJobTest {

	/**
	 * The target's Open AT area in bytes: an application binary of exactly this size fits, and one
	 * byte more is refused.
	 */
	private static final int OPEN_AT_AREA = 1024;

	private static final String FORCE_DOWNLOAD = "TMDOWNLOAD__FORCE_DOWNLOAD"; //$NON-NLS-1$

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The job's messages go to this thread's display. */
	private final Display display = Display.getDefault();

	/** What the job asked of the port. */
	private IDetectionListener detection;

	private String downloaded;

	@Test
	public void whatFitsIsDownloadedFromItsWorkingCopy() throws Exception {
		// The checksum differs from the target's application, so the job does not ask whether to
		// download again.
		File application = dwl("APPLICATION", "1.1.0", "0A5A0110", OPEN_AT_AREA); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		run(application);
		// The job downloads only once the target is detected, so the test calls the listener the
		// job registered.
		detection.onConnection("TM0123456789", "115200"); //$NON-NLS-1$ //$NON-NLS-2$
		File copy = new File(downloaded);
		// The file sent is a copy with the same bytes in the plug-in's state location.
		assertEquals(Activator.getDefault().getStateLocation().toFile(), copy.getParentFile());
		assertArrayEquals(Files.readAllBytes(application.toPath()), Files.readAllBytes(copy.toPath()));

		// a firmware is not held to the Open AT area
		File firmware = dwl("FIRMWARE", "R1.3", "9E3779C3", OPEN_AT_AREA + 1); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		run(firmware);
		detection.onConnection("TM0123456789", "115200"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(copy.getParentFile(), new File(downloaded).getParentFile());
		assertArrayEquals(Files.readAllBytes(firmware.toPath()), Files.readAllBytes(new File(downloaded).toPath()));
	}

	@Test
	public void filesOfOneNameInTwoFoldersKeepTheirOwnWorkingCopies() throws Exception {
		// Same file name in two folders, with different versions; each job must send its own file.
		File application = dwl("APPLICATION", "1.1.0", "0A5A0110", 16); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		File other = new File(folder.newFolder("other"), application.getName()); //$NON-NLS-1$
		Files.move(dwl("APPLICATION", "1.2.0", "0A5A0120", 16).toPath(), other.toPath()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		run(application);
		IDetectionListener first = detection;
		run(other);
		// The second job's detection runs first. If working copies were kept by name only, the
		// second copy would replace the first, and the first job would send version 1.2.0.
		detection.onConnection("TM0123456789", "115200"); //$NON-NLS-1$ //$NON-NLS-2$
		first.onConnection("TM0123456789", "115200"); //$NON-NLS-1$ //$NON-NLS-2$
		assertArrayEquals(Files.readAllBytes(application.toPath()), Files.readAllBytes(new File(downloaded).toPath()));
	}

	@Test
	public void aFileThatCannotBeCopiedEndsTheJobWithAnError() throws Exception {
		// The file does not exist, so copying it fails.
		DownloadJob job = job(new File(folder.getRoot(), "gone.dwl")); //$NON-NLS-1$
		job.schedule();
		// The job is scheduled rather than run inline, so its result is read once it ends, for at
		// most 30 s.
		for (long end = System.currentTimeMillis() + 30000; job.getState() != Job.NONE && System.currentTimeMillis() < end;) {
			Thread.sleep(10);
		}
		assertEquals(Job.NONE, job.getState());
		assertEquals(IStatus.ERROR, job.getResult().getSeverity());
	}

	@Test
	public void anApplicationForAPortWithoutTargetIsRefused() throws Exception {
		// The check is private, so it is reached by reflection.
		Method check = DownloadApplicationHandler.class.getDeclaredMethod("checkAndDownload", ComputerPort.class, Application.class); //$NON-NLS-1$
		check.setAccessible(true);
		final boolean[] told = new boolean[1];
		// This is queued before the call; the error dialog's event loop runs it, closes the dialog
		// and lets the call return.
		display.asyncExec(() -> {
			for (Shell dialog : display.getShells()) {
				if (!dialog.isDisposed() && "Module detection error".equals(dialog.getText())) { //$NON-NLS-1$
					told[0] = true;
					dialog.close();
				}
			}
		});
		check.invoke(new DownloadApplicationHandler(), port(null), null);
		assertTrue("the user is told", told[0]); //$NON-NLS-1$
	}

	@Test
	public void anApplicationBiggerThanTheOpenATAreaIsRefused() throws Exception {
		// One byte over the area.
		run(dwl("APPLICATION", "1.1.0", "0A5A0110", OPEN_AT_AREA + 1)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The job stops before it registers a detection listener.
		assertNull("no target detection, no download", detection); //$NON-NLS-1$
		assertTrue("the user is told", messageDue()); //$NON-NLS-1$
	}

	@Test
	public void aFileTheTargetAlreadyRunsWaitsForTheUser() throws Exception {
		// Same version and checksum as the application the target runs.
		run(dwl("APPLICATION", "1.0.0", "0A5A0100", 16)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertNull("no target detection, no download", detection); //$NON-NLS-1$
		assertTrue("the user is asked", messageDue()); //$NON-NLS-1$
	}

	@Test
	public void theAnswerForAFileAlreadyThereFollowsThePreference() throws Exception {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		Shell shell = new Shell(display);
		try {
			// With PROMPT the question shows; Yes with the toggle set stores ALWAYS.
			store.setValue(FORCE_DOWNLOAD, MessageDialogWithToggle.PROMPT);
			boolean[] asked = answer(true, IDialogConstants.YES_ID);
			assertTrue(confirm(shell));
			assertTrue(asked[0]);
			assertEquals("the answer is kept", MessageDialogWithToggle.ALWAYS, store.getString(FORCE_DOWNLOAD)); //$NON-NLS-1$

			// With ALWAYS stored the question does not show, and the queued answer finds no
			// dialog.
			asked = answer(false, IDialogConstants.NO_ID);
			assertTrue(confirm(shell));
			while (display.readAndDispatch()) {
				// runs the answer left unused
			}
			assertFalse("not asked again", asked[0]); //$NON-NLS-1$

			// NEVER refuses without asking.
			store.setValue(FORCE_DOWNLOAD, MessageDialogWithToggle.NEVER);
			assertFalse(confirm(shell));
		} finally {
			// The preference store is shared, so the default is restored even when an assertion
			// fails.
			store.setToDefault(FORCE_DOWNLOAD);
			shell.dispose();
		}
	}

	/**
	 * A .dwl file (the package-manager stand-in's layout) whose binary has the given size.
	 */
	private File dwl(String type, String version, String checksum, int size) throws IOException {
		// Only the binary after the blank line counts against the area: an application whose
		// binary is 1024 bytes fits even though the file is 1024 bytes plus this header.
		String header = "DWL-TM 1\ntype=" + type + "\nname=Sample application\nversion=" + version //$NON-NLS-1$ //$NON-NLS-2$
				+ "\ncompany=Syroto\nchecksum=" + checksum + "\ndate=240301 14:45\nstart=00260000\nwcpu=SM100\n\n"; //$NON-NLS-1$ //$NON-NLS-2$
		byte[] head = header.getBytes(StandardCharsets.UTF_8);
		byte[] file = new byte[head.length + size];
		System.arraycopy(head, 0, file, 0, head.length);
		// The name holds type, version and size, so two files in one test never share a name,
		// which newFile would refuse.
		File dwl = folder.newFile(type + "-" + version + "-" + size + ".dwl"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		Files.write(dwl.toPath(), file);
		return dwl;
	}

	/**
	 * Runs a download job of the file on an opened port whose target runs application 1.0.0
	 * (checksum 0A5A0100); what the job asks of the port is recorded.
	 */
	private void run(File dwl) {
		// Run on this thread so that what the job recorded can be checked right after.
		job(dwl).run(new NullProgressMonitor());
	}

	/** A download job of the file on an opened port whose target runs application 1.0.0. */
	private DownloadJob job(File dwl) {
		// Reset so that a job that never asks anything leaves null, not the previous job's value.
		detection = null;
		downloaded = null;
		Target target = TargetmanagementFactory.eINSTANCE.createTarget();
		target.eSet(Literals.TARGET__MAX_OAT_APP_FLASH_SIZE, Integer.valueOf(OPEN_AT_AREA));
		OpenAtApplicationBinary application = TargetmanagementFactory.eINSTANCE.createOpenAtApplicationBinary();
		application.eSet(Literals.EMBEDDED_BINARY__VERSION, "1.0.0"); //$NON-NLS-1$
		// Same value as the checksum of the file the target already runs.
		application.eSet(Literals.EMBEDDED_BINARY__CHECKSUM, Integer.valueOf(0x0A5A0100));
		target.eSet(Literals.TARGET__OPENAT_APP_BINARY, application);
		return new DownloadJob(dwl, port(target));
	}

	/** An opened port with the given target, which records what is asked of it. */
	private ComputerPort port(Target target) {
		// Any method not listed returns null; hashCode and equals are answered by identity because
		// null cannot be returned for their primitive results.
		return (ComputerPort) Proxy.newProxyInstance(ComputerPort.class.getClassLoader(),
				new Class<?>[] { ComputerPort.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getName": //$NON-NLS-1$
						return "/dev/ttyTEST"; //$NON-NLS-1$
					case "getState": //$NON-NLS-1$
						return PortState.OPENED;
					case "getTarget": //$NON-NLS-1$
						return target;
					case "getBaudrate": //$NON-NLS-1$
						return "115200"; //$NON-NLS-1$
					case "addConnectionListener": //$NON-NLS-1$
						// The listener is kept so the test can report the target as detected.
						detection = (IDetectionListener) args[0];
						return null;
					case "downloadFile": //$NON-NLS-1$
						downloaded = (String) args[0];
						return null;
					case "hashCode": //$NON-NLS-1$
						return Integer.valueOf(System.identityHashCode(proxy));
					case "equals": //$NON-NLS-1$
						return Boolean.valueOf(proxy == args[0]);
					default:
						return null;
					}
				});
	}

	/**
	 * Runs what the job left for the UI thread. Its messages and questions open on the workbench
	 * window, which these tests run without.
	 * 
	 * @return true when the job had a message for the user
	 */
	private boolean messageDue() {
		try {
			// The job's dialogs need the workbench window; without a workbench SWT throws with an
			// IllegalStateException as cause, which is taken to mean a message was due.
			while (display.readAndDispatch()) {
				// the job's UI work
			}
			return false;
		} catch (SWTException noWorkbench) {
			return noWorkbench.getCause() instanceof IllegalStateException;
		}
	}

	/** The job's answer to "the file is already on the target: download it again?". */
	private static boolean confirm(Shell shell) throws Exception {
		// A static private method, so it is invoked with no receiver.
		Method confirm = DownloadJob.class.getDeclaredMethod("confirmDownload", IWorkbenchWindow.class); //$NON-NLS-1$
		confirm.setAccessible(true);
		IWorkbenchWindow window = (IWorkbenchWindow) Proxy.newProxyInstance(IWorkbenchWindow.class.getClassLoader(),
				new Class<?>[] { IWorkbenchWindow.class }, (proxy, method, args) -> "getShell".equals(method.getName()) ? shell : null); //$NON-NLS-1$
		return ((Boolean) confirm.invoke(null, window)).booleanValue();
	}

	/**
	 * Answers the job's question once it shows, remembering the decision or not.
	 * 
	 * @return its first element tells whether the question showed
	 */
	private boolean[] answer(final boolean remember, final int button) {
		final boolean[] asked = new boolean[1];
		// This is queued before the question opens, and the question's event loop runs it.
		display.asyncExec(() -> {
			for (Shell dialog : display.getShells()) {
				if (!dialog.isDisposed() && "File already on target".equals(dialog.getText())) { //$NON-NLS-1$
					asked[0] = true;
					// The check box is set first, so the toggle's state is in place before the
					// button closes the dialog.
					select(find(dialog, null), remember);
					select(find(dialog, Integer.valueOf(button)), true);
				}
			}
		});
		return asked;
	}

	/** The button of the given id (null: the check box) in the control, or null. */
	private static Button find(Control control, Integer id) {
		if (control instanceof Button) {
			// A null id matches the check box, which carries no button id.
			boolean found = id == null ? (control.getStyle() & SWT.CHECK) != 0 : id.equals(control.getData());
			return found ? (Button) control : null;
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				Button button = find(child, id);
				if (button != null) {
					return button;
				}
			}
		}
		return null;
	}

	private static void select(Button button, boolean selected) {
		button.setSelection(selected);
		button.notifyListeners(SWT.Selection, new Event());
	}
}
