/*
 * Builds the panel where a target's trace levels are viewed, edited, saved to a file or loaded
 * from one. loadData reads the target's levels into Flow objects and keeps them in flows as the
 * baseline. The table gets a separate deep copy, workingCopy, to edit. save compares the two and,
 * only when they differ, sends every flow of the working copy to the port. The nested button
 * composite serializes workingCopy to a file or replaces it with a deserialized array, while flows
 * stays the baseline.
 */
package com.syroto.tm.ui.traces.dialogs;

import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.model.targetmanagement.Target;
import com.syroto.tm.ui.Activator;
import com.syroto.tm.ui.commons.dialog.ChooseFileDialog;
import com.syroto.tm.ui.traces.internal.tracelevels.Flow;
import com.syroto.tm.ui.traces.internal.tracelevels.IHLFlow;
import com.syroto.tm.ui.traces.internal.tracelevels.IHLLevel;
import com.wavecom.openat.ide.commons.ui.widgets.InfoBanner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * Composite containing the Filter table for the traces' logs.
 */
class TracesLevelConfigComposite extends Composite {
	/**
	 * Size hints in pixels for the table composite, applied in createContents.
	 */
	private static final int TABLE_WIDTH = 900;
	private static final int TABLE_HEIGHT = 450;
	/**
	 * Background that adapt gives to this panel and to every nested control.
	 */
	private final Color WHITE = new Color(getDisplay(), 255, 255, 255);
	private FilteredFlowTableViewersComposite flowTableComposite;
	/**
	 * Edited copy of the flows: the table shows it, loading a config file replaces it, and saving
	 * a config file writes it.
	 */
	private IHLFlow[] workingCopy;
	/**
	 * Levels as read from the target in loadData, used by save as the baseline. It stays null when
	 * no target was found, which makes save do nothing.
	 */
	private IHLFlow[] flows;
	private ComputerPort port;

	/**
	 * Initialize the contents of the dialog
	 * @param parent.
	 * @param port
	 */
	public TracesLevelConfigComposite(Composite parent, ComputerPort port) {
		super(parent, SWT.NONE);
		this.port = port;
		createContents();
		// adapt runs after createContents so that the children it recolours already exist.
		adapt(this);
	}

	protected void createContents() {
		GridLayoutFactory.swtDefaults().applyTo(this);
		GridDataFactory.swtDefaults().grab(true, true).align(SWT.FILL, SWT.FILL).applyTo(this);

		final InfoBanner infoBanner = new InfoBanner(this, SWT.BORDER, 60);
		infoBanner.setText("\nHere you can configure the filters for the traces' logs. " +
				"Select/deselect the check buttons in order to enable/disable trace levels.\n\n" +
				" Caution : Registering to too much traces' levels may be problematic. You may be flooded by traces.");
		infoBanner.getStyledText().getVerticalBar().setVisible(false);
		infoBanner.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		infoBanner.setImage(Display.getDefault().getSystemImage(SWT.ICON_WARNING));

		// The save/load buttons sit between the banner and the table. Their composite reaches
		// workingCopy and flowTableComposite through the enclosing instance.
		new SelectConfigComposite(this, SWT.NONE);

		flowTableComposite = new FilteredFlowTableViewersComposite(this, SWT.NONE, port);
		GridData gd = new GridData();
		gd.horizontalAlignment = SWT.FILL;
		gd.widthHint = TABLE_WIDTH;
		gd.verticalAlignment = SWT.FILL;
		gd.heightHint = TABLE_HEIGHT;
		flowTableComposite.setLayoutData(gd);
	}

	/**
	 * Construct a list of {@link Flow} from a map set of trace levels
	 * @param levels
	 * @return a list of {@link Flow}
	 */
	private List<IHLFlow> traceLevels2Flows(final Map<Integer, List<Boolean>> levels) {
		final List<IHLFlow> flows = new ArrayList<IHLFlow>();

		// One Flow per map entry, in the map's iteration order. Each entry's list needs at least
		// 32 values, because the Flow constructor reads indexes 0 to 31.
		for (Map.Entry<Integer, List<Boolean>> entry : levels.entrySet()) {
			flows.add(new Flow(entry));
		}
		return flows;
	}

	/**
	 * Initialize fields with data.
	 */
	public void loadData(TracesConfigurationDialog tracesConfigurationDialog) {
		final Target target = port.getTarget();
		// With no target, the error is shown later on the UI thread and flows stays unset, so a
		// later save sends nothing.
		if (target == null) {
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					MessageDialog.openError(Display.getDefault().getActiveShell(),
							"Target not detected", "The target is not detected : try to close/open the serial port.");
				}
			});
			return;
		}
		final Map<Integer, List<Boolean>> levels = target.getTraceLevels();
		final List<IHLFlow> flowsList = traceLevels2Flows(levels);

		flows = flowsList.toArray(new IHLFlow[flowsList.size()]);
		// The table edits a deep copy so that flows keeps the target's values for change
		// detection.
		workingCopy = clone(flows);
		flowTableComposite.initialize(workingCopy);
	}

	/**
	 * Clone the all traces levels.
	 * @param flows
	 * @return a new instance of Flows.
	 */
	private static IHLFlow[] clone(IHLFlow[] flows) {
		// Deep copy: each flow is rebuilt as a new Flow with the same id and activation states, so
		// editing the copy leaves the source untouched.
		final IHLFlow[] result = new IHLFlow[flows.length];
		for (int i = 0; i < flows.length; i++) {
			final IHLFlow flow = flows[i];
			final IHLFlow flowClone = clone(flow);
			result[i] = flowClone;
		}
		return result;
	}

	/**
	 * Clone one flow with its trace levels.
	 * @param flow
	 * @return a new instance of the flow.
	 */
	private static IHLFlow clone(IHLFlow flow) {
		final Flow result = new Flow();
		result.setId(flow.getId());
		// Levels are added in the source's list order, and Flow.setLevel inserts at the level's
		// id. This needs ids to run 0, 1, 2 and so on in that order.
		for (IHLLevel level : flow.getLevels()) {
			result.setLevel(level.getId(), level.isActivated());
		}
		return result;
	}

	/**
	 * Save the config level to the target. If there are not modifications, the target is not updated.
	 */
	protected void save() {
		// Once any flow differs, all flows of the working copy are sent, not just the changed
		// ones. For example, with flows 1 and 2 and only level 5 of flow 2 toggled, both flows go
		// to the port.
		if (flows != null && thereAreModifiactions()) {
			// send the levels of every flow to the port
			for (final IHLFlow flow : workingCopy) {
				final List<Boolean> levels = new ArrayList<Boolean>(flow.getLevels().size());
				for (IHLLevel level : flow.getLevels()) {
					// The list is filled by level id, so position i of what the port receives
					// holds the state of level i.
					levels.add(level.getId(), level.isActivated());
				}

				port.setTraceLevel(flow.getId(), levels);
			}
		}
	}

	private boolean thereAreModifiactions() {
		// Different lengths count as a change at once and skip the loop. Otherwise flows are
		// compared pairwise by position, stopping at the first different id or level state.
		boolean result = flows.length != workingCopy.length;
		for(int i = 0; i<flows.length && !result; i++) {
			final IHLFlow refFlow = flows[i];
			final IHLFlow flow = workingCopy[i];
			result |= refFlow.getId() != flow.getId() || hasFlowChanged(refFlow, flow);
		}
		return result;
	}

	/**
	 * Compute if there is a modification on all the levels in the flow.
	 * @param refFlow initial {@link IHLFlow}
	 * @param flow modifiable {@link IHLFlow}
	 * @return true if there is at least one level that has be modified, false otherwise.
	 */
	private boolean hasFlowChanged(IHLFlow refFlow, IHLFlow flow) {
		boolean result = false;
		final List<IHLLevel> refLevelsList = refFlow.getLevels();
		final List<IHLLevel> levelsList = flow.getLevels();
		final IHLLevel[] refLevels = refLevelsList.toArray(new IHLLevel[refLevelsList.size()]);
		final IHLLevel[] levels = levelsList.toArray(new IHLLevel[levelsList.size()]);

		// Levels are compared by position. XOR is true only when the two states differ, e.g. true
		// ^ false, and the loop ends at the first such level.
		for (int i = 0; i < refLevels.length && !result; i++) {
			final IHLLevel refLevel = refLevels[i];
			final IHLLevel level = levels[i];
			result |= refLevel.isActivated() ^ level.isActivated();
		}
		return result;
	}

	/**
	 * Cancel. Does nothing.
	 */
	public void cancel() {
	}

	/**
	 * Adapt the colors, to suit better user's.
	 * @param composite.
	 */
	private void adapt(Composite composite) {
		composite.setBackground(WHITE);
		// Recursion reaches every nested composite, so controls at any depth get the white
		// background.
		for(final Control c : composite.getChildren()) {
			if(c instanceof Composite) {
				adapt((Composite) c);
			} else {
				c.setBackground(WHITE);
			}
		}
	}

	/**
	 * Composite to set or to restore trace configuration.
	 */
	class SelectConfigComposite extends Composite {
		/**
		 * Extension passed to the file dialog for both saving and loading.
		 */
		private static final String TRACE_CONFIGURATION_FILE_EXTENTION = "trcfg";
		private static final String SAVE_ERROR_MESSAGE = "Unable to save the config file";
		private static final String LOAD_ERROR_MESSAGE = "Unable to load the config file";
		private Button saveButton;
		private Button browseButton;

		/**
		 * Constructor. Create widgets and listeners.
		 * @param parent The composite that contains it.
		 * @param style SWT styles.
		 */
		public SelectConfigComposite(Composite parent, int style) {
			super(parent, style);
			createContents();
			hookListeners();
		}

		/**
		 * Create the widgets.
		 */
		protected void createContents() {
			GridLayoutFactory.swtDefaults().numColumns(2).applyTo(this);
			// Right-aligned row of two buttons that takes the panel's width but no extra height.
			GridDataFactory.swtDefaults().grab(true, false).align(SWT.END, SWT.BEGINNING).applyTo(this);

			saveButton = new Button(this, SWT.NONE);
			saveButton.setText("Save a config");
			browseButton = new Button(this, SWT.NONE);
			browseButton.setText("Load a config");
		}

		private void handleLoadConfiguration() {
			File selectedFile = null;
			selectedFile = ChooseFileDialog.openDialog(TRACE_CONFIGURATION_FILE_EXTENTION, selectedFile);
			final ObjectInputStream inputStream;
			try {
				// A null result from the dialog skips reading entirely.
				if (selectedFile != null) {
					inputStream = new ObjectInputStream(new FileInputStream(selectedFile));
					// only the classes of a saved configuration are read
					inputStream.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
							"com.syroto.tm.ui.traces.internal.tracelevels.*;java.util.ArrayList;java.lang.Object;!*"));
					final Object restoredConfig = inputStream.readObject();
					// Anything other than an IHLFlow array is rejected with an error, leaving the
					// current working copy and table as they were.
					if (restoredConfig instanceof IHLFlow[]) {
						// Only workingCopy is replaced. flows keeps the target's values, so save
						// still compares the loaded settings against the target.
						workingCopy = (IHLFlow[]) restoredConfig;
						flowTableComposite.initialize(workingCopy);
					} else {
						MessageDialog.openError(getShell(), "Error", LOAD_ERROR_MESSAGE);
					}
					inputStream.close();
				}
			} catch (ClassNotFoundException e) {
				// Every read failure shows the same message to the user and is logged.
				MessageDialog.openError(getShell(), "Error", LOAD_ERROR_MESSAGE);
				Activator.log(e, LOAD_ERROR_MESSAGE);
			} catch (FileNotFoundException e) {
				MessageDialog.openError(getShell(), "Error", LOAD_ERROR_MESSAGE);
				Activator.log(e, LOAD_ERROR_MESSAGE);
			} catch (IOException e) {
				MessageDialog.openError(getShell(), "Error", LOAD_ERROR_MESSAGE);
				Activator.log(e, LOAD_ERROR_MESSAGE);
			}
		}

		/**
		 * Add the associated listeners of the widgets.
		 */
		private void hookListeners() {
			browseButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					handleLoadConfiguration();
				}
			});
			saveButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					final String filePath = ChooseFileDialog.openDialog(TRACE_CONFIGURATION_FILE_EXTENTION, SWT.SAVE);
					if (filePath != null) {
						try {
							// A fresh deep copy is serialized, so the file holds new Flow objects
							// with the current states.
							final IHLFlow[] toSaveConfig = TracesLevelConfigComposite.clone(workingCopy);
							final ObjectOutputStream outputStream = new ObjectOutputStream(new FileOutputStream(filePath));
							outputStream.writeObject(toSaveConfig);
							outputStream.close();
							try {
								// Refreshing the workspace makes a file written inside it visible.
								// A failure here is only logged, because the file is already
								// written.
								ResourcesPlugin.getWorkspace().getRoot().refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
							} catch (CoreException e1) {
								Activator.log(e1);
							}
						} catch (FileNotFoundException e1) {
							MessageDialog.openError(getShell(), "Error", SAVE_ERROR_MESSAGE);
							Activator.log(e1, SAVE_ERROR_MESSAGE);
						} catch (IOException e1) {
							MessageDialog.openError(getShell(), "Error", SAVE_ERROR_MESSAGE);
							Activator.log(e1, SAVE_ERROR_MESSAGE);
						}
					}
				}
			});
		}
	}
}
