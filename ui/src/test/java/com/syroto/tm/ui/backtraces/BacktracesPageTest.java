/*
 * Builds an opened port connected to an SM100 target that has a firmware, creates the Backtraces
 * page on a new shell, and points the page's selected and working-copy axf fields at files in a
 * temporary folder, with the target's axf file set to the working copy. Each refresh calls the
 * page's private refreshInput by reflection. One test then pumps the display until the tree has
 * input and compares the copied text. Another cancels the "Retrieve backtraces" job from a job
 * listener as it starts running, and disposes the page once the job has ended. A third checks that
 * the tree's label provider reuses its image and font.
 */
package com.syroto.tm.ui.backtraces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.syroto.tm.hlservices.backtraces.IBacktraceBean;
import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.model.targetmanagement.PortState;
import com.syroto.tm.model.targetmanagement.Target;
import com.syroto.tm.model.targetmanagement.TargetmanagementFactory;
import com.syroto.tm.model.targetmanagement.TargetmanagementPackage;
import com.syroto.tm.model.targetmanagement.TargetmanagementPackage.Literals;
import com.syroto.tm.testing.OsgiTestRunner;
import com.wavecom.spm.model.wpkg.WpkgFactory;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.IStyledLabelProvider;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

/**
 * The Backtraces page of an opened port whose target has no logged errors (no backtrace service
 * answers): what it shows, copies and draws, and a retrieval cancelled as the page closes.
 */
@RunWith(OsgiTestRunner.class)
public class BacktracesPageTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Display display = Display.getDefault();

	private Shell shell;

	private BacktracesPage page;

	@Before
	public void create() throws Exception {
		Target target = TargetmanagementFactory.eINSTANCE.createTarget();
		target.setUsedFirmware(WpkgFactory.eINSTANCE.createFirmware());
		// The target gets a firmware and a WCPU type, and the port is opened and connected to it,
		// before the page is created on the port.
		target.eSet(Literals.TARGET__WCPU_TYPE, "SM100"); //$NON-NLS-1$
		ComputerPort port = TargetmanagementFactory.eINSTANCE.createComputerPort();
		port.eSet(port.eClass().getEStructuralFeature(TargetmanagementPackage.COMPUTER_PORT__TARGET), target);
		port.eSet(Literals.COMPUTER_PORT__STATE, PortState.OPENED);
		port.eSet(Literals.COMPUTER_PORT__CONNECTED_TO, target);
		shell = new Shell(display);
		page = new BacktracesPage(port);
		try {
			page.createControl(shell);
		} catch (IllegalStateException noWorkbench) {
			// only its help context needs a workbench
		}
		// The rule deletes both axf files after each test; the target's axf file is the working
		// copy, not the selected file.
		page.selectedAxfFile = folder.newFile("app.axf"); //$NON-NLS-1$
		page.workingCopyAxfFile = folder.newFile("copy.axf"); //$NON-NLS-1$
		target.setAxfFile(page.workingCopyAxfFile);
	}

	@After
	public void dispose() {
		// The cancellation test disposes the page and shell itself, so they are disposed here only
		// when that has not happened.
		if (!shell.isDisposed()) {
			page.dispose();
			shell.dispose();
		}
	}

	@Test
	public void noLoggedErrorsAreShownAndCopied() throws Exception {
		refresh();
		// Waits up to 30000 ms for the retrieval to give the tree its input, dispatching UI events
		// meanwhile so work the job posts to the display can run; it sleeps 10 ms only when no
		// event was pending.
		for (long end = System.currentTimeMillis() + 30000; page.backtracesTree.getInput() == null && System.currentTimeMillis() < end;) {
			if (!display.readAndDispatch()) {
				Thread.sleep(10);
			}
		}
		// If the wait times out with no input, this comparison is what fails.
		assertEquals("No logged errors available\n", page.getStringContent()); //$NON-NLS-1$
	}

	@Test
	public void aRetrievalCancelledAsThePageClosesLeavesItsTree() throws Exception {
		// A one-element array lets the anonymous listener hand the job it saw back to the test.
		final Job[] retrieval = new Job[1];
		JobChangeAdapter canceller = new JobChangeAdapter() {
			@Override
			public void running(IJobChangeEvent event) {
				// The job is cancelled as soon as it starts running, matched by its name.
				if ("Retrieve backtraces".equals(event.getJob().getName())) { //$NON-NLS-1$
					retrieval[0] = event.getJob();
					event.getJob().cancel();
				}
			}
		};
		// The listener is removed in finally so that jobs of later tests are not cancelled.
		Job.getJobManager().addJobChangeListener(canceller);
		try {
			refresh();
			// Waits up to 30 s for the job to be seen and back to NONE; the display is not pumped
			// here, so UI work the job posted stays queued until the page is gone.
			for (long end = System.currentTimeMillis() + 30000; (retrieval[0] == null || retrieval[0].getState() != Job.NONE)
					&& System.currentTimeMillis() < end;) {
				Thread.sleep(10);
			}
		} finally {
			Job.getJobManager().removeJobChangeListener(canceller);
		}
		assertEquals(Job.NONE, retrieval[0].getState());
		// Disposing before draining the queue means the cancelled job's UI work runs against a
		// disposed page; the test passes if that work throws nothing.
		page.dispose();
		shell.dispose();
		while (display.readAndDispatch()) {
			// the cancelled retrieval's UI work
		}
	}

	@Test
	public void labelsShareTheirFontAndImage() throws Exception {
		// A main.c file is put in the folder that holds the axf files, for the backtrace line that
		// names main.c.
		assertTrue(new File(folder.getRoot(), "main.c").createNewFile()); //$NON-NLS-1$
		String line = "main (main.c:12)"; //$NON-NLS-1$
		IBacktraceBean backtrace = new IBacktraceBean() {
			public String getBacktraceLabel() {
				return "Data abort"; //$NON-NLS-1$
			}

			public List<String> getBacktraces() {
				return Arrays.asList(line);
			}
		};
		// assertSame compares identity, so each pair of calls must return the very same image and
		// font object rather than new equal ones.
		IStyledLabelProvider labels = ((DelegatingStyledCellLabelProvider) page.backtracesTree.getLabelProvider()).getStyledStringProvider();
		assertSame(labels.getImage(line), labels.getImage(line));
		assertSame(labels.getStyledText(backtrace).getStyleRanges()[0].font, labels.getStyledText(backtrace).getStyleRanges()[0].font);
	}

	private void refresh() throws Exception {
		// getDeclaredMethod is needed because refreshInput is private, and it finds the method
		// only when it is declared on BacktracesPage itself.
		Method refresh = BacktracesPage.class.getDeclaredMethod("refreshInput"); //$NON-NLS-1$
		refresh.setAccessible(true);
		refresh.invoke(page);
	}
}
