/*
 * Shows the backtraces stored on a target in an Eclipse form page. The user picks an axf file,
 * which is copied into the plug-in state location and set on the target; a user job then asks the
 * target for backtraces, and a UI-thread runnable makes them the tree input. Each bean becomes a
 * bold header row with its trace strings as children. A trace whose "name(file:line)" points to a
 * file next to the selected axf is drawn as a link, and double-clicking it opens that file at that
 * line. The toolbar saves, copies, refreshes and erases; save and copy build their text from the
 * tree input. The two axf file fields are shared by the browse dialog, the job and the label
 * providers, and refreshInput writes to axfFileText, so createContents must run before any
 * refresh.
 */
package com.syroto.tm.ui.backtraces;

import com.syroto.tm.hlservices.backtraces.IBacktraceBean;
import com.syroto.tm.hlservices.backtraces.IHLBacktracesCallback;
import com.syroto.tm.model.listeners.MonitoredFeature;
import com.syroto.tm.model.listeners.MonitoredFeatures;
import com.syroto.tm.model.listeners.StatusListener;
import com.syroto.tm.model.listeners.TMModelMetadata;
import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.model.targetmanagement.Target;
import com.syroto.tm.model.targetmanagement.TargetmanagementPackage;
import com.syroto.tm.ui.Activator;
import com.syroto.tm.ui.commons.actions.AbstractStatusAction;
import com.syroto.tm.ui.commons.actions.CopyManager;
import com.syroto.tm.ui.commons.dialog.ChooseFileDialog;
import com.syroto.tm.ui.commons.views.AbstractTMPage;
import com.wavecom.openat.ide.commons.ui.utils.UIHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.preference.JFacePreferences;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.progress.UIJob;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * <p>
 * this page enables you to browse the list of backtraces the mobile stored
 * </p>
 */
public class BacktracesPage extends AbstractTMPage implements CopyManager.CopyProvider {
	public static final String ID = "com.syroto.tm.ui.backtraces";

	/**
	 * Group 1 is the text before the last "(" that can be followed by "file:line)", group 2 the
	 * file and group 3 the line. For "main(src/app.c:42)" this gives "main", "src/app.c" and "42",
	 * and for "f(C:/x.c:10)" group 2 is "C:/x.c" because the middle group is greedy up to the last
	 * colon.
	 */
	private static final Pattern SOURCE_PROJECT_PATTERN = Pattern.compile("(.*)\\((.*):(.*)\\)");

	TreeViewer backtracesTree;
	/**
	 * Starts from the target's backtraces feature set; addBacktracesTree adds the axf path text to
	 * it, and the page's refresh and save actions read it through getMonitoredFeatures.
	 */
	private MonitoredFeatures monitoredFeatures = TMModelMetadata.TARGET__GET_BACKTRACES.cloneMF();
	private Text axfFileText;

	private StatusListener buttonModelListener;

	private AbstractStatusAction clearAction;
	private Job backtraceJob;
	private AbstractStatusAction refreshAction;
	private AbstractStatusAction saveAction;
	/**
	 * The file the user chose; trace files are resolved against its directory. The field below is
	 * the copy in the state location that is given to the target, deleted after each retrieval and
	 * on dispose.
	 */
	File selectedAxfFile;
	File workingCopyAxfFile;

	public BacktracesPage(ComputerPort port) {
		super(port, "Backtraces", 1);
	}

	@Override
	public void createContents(Composite rootComp, List<Composite> columns) {
		// The tree is built first because the CopyManager and the context menu both take the
		// viewer or its control.
		addBacktracesTree(columns.get(0));

		CopyManager copyManager = new CopyManager(this, backtracesTree);
		IToolBarManager toolBarManager = getScrolledForm().getToolBarManager();
		addSaveAction(toolBarManager, rootComp.getShell());
		copyManager.addCopyAction(toolBarManager);
		addRefreshAction(toolBarManager);
		addClearAction(toolBarManager);

		toolBarManager.update(true);

		MenuManager menuManager = new MenuManager();
		copyManager.addCopyAction(menuManager);
		Menu menu = menuManager.createContextMenu(backtracesTree.getControl());
		backtracesTree.getControl().setMenu(menu);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(getControl(), "com.syroto.tm.help.backtraces");
	}

	/**
	 * Builds the text for one bean: the firmware's exception label for the bean's label on one
	 * line, then each trace on its own tab-indented line. Traces "a()" and "b()" give
	 * "<label>\n\ta()\n\tb()\n". Used for a selected bean and, once per bean, for the whole
	 * content.
	 */
	private String appendBacktrace(IBacktraceBean bean) {
		StringBuilder buffy = new StringBuilder();
		String backtraceLabel = bean.getBacktraceLabel();
		String extendedBacktraceLabel = getPort().getTarget().getUsedFirmware().getExceptionLabelById(backtraceLabel);
		buffy.append(extendedBacktraceLabel).append('\n');
		for (String trace : bean.getBacktraces()) {
			buffy.append('\t').append(trace).append('\n');
		}
		return buffy.toString();
	}

	private void addRefreshAction(IToolBarManager toolBarManager) {
		// Uses the page's own feature set, the same one as the save action.
		refreshAction = new AbstractStatusAction(getPort()) {
			@Override
			public void run() {
				refreshInput();
			}

			@Override
			public MonitoredFeatures getMonitoredFeatures() {
				return BacktracesPage.this.getMonitoredFeatures();
			}
		};
		refreshAction.setText("Refresh");
		refreshAction.setToolTipText("Refresh the content of this view");
		refreshAction.setImageDescriptor(Activator.getImageDescriptor("icons/refresh.gif"));
		toolBarManager.add(refreshAction);
	}

	private void addSaveAction(IToolBarManager toolBarManager, final Shell shell) {
		saveAction = new AbstractStatusAction(getPort()) {
			@Override
			public void run() {
				FileDialog fileDialog = new FileDialog(shell, SWT.SAVE);
				// A null path means the user cancelled the dialog, so nothing is written.
				String filePath = fileDialog.open();
				if (filePath == null) {
					return;
				}
				try {
					FileOutputStream outputStream = new FileOutputStream(new File(filePath));
					// getBytes() encodes the text with the platform default charset.
					outputStream.write(getStringContent().getBytes());
					outputStream.close();
				} catch (IOException e) {
					MessageDialog.openError(shell, "Error", "Unable to create or write file");
					Activator.log(e, "Unable to create or write file");
				}
			}

			@Override
			public MonitoredFeatures getMonitoredFeatures() {
				return BacktracesPage.this.getMonitoredFeatures();
			}
		};
		saveAction.setText("Save");
		saveAction.setToolTipText("Save the content of this view to a file");
		saveAction.setImageDescriptor(Activator.getImageDescriptor("icons/save_log.gif"));
		toolBarManager.add(saveAction);

	}

	/**
	 * Starts a retrieval only when the tree exists, is not disposed and the page status is not
	 * ERROR; otherwise the tree input is cleared. In both cases the axf path field is then
	 * updated, showing an empty string while no file is chosen.
	 */
	private void refreshInput() {
		if (backtracesTree != null && !backtracesTree.getTree().isDisposed() && getStatus().getSeverity() != IStatus.ERROR) {
			backtraceJob = new Job("Retrieve backtraces") {
				@Override
				protected IStatus run(IProgressMonitor monitor) {
					try {
						// Copies the file again when the working copy no longer matches the
						// selected file, for example after the previous retrieval deleted the copy
						// (contentEquals is false when only one of the two files exists) or after
						// the selected file was rebuilt.
						if (!FileUtils.contentEquals(selectedAxfFile, workingCopyAxfFile)) {
							File tmpDir = Activator.getDefault().getStateLocation().toFile();
							workingCopyAxfFile = new File(tmpDir, selectedAxfFile.getName());
							FileUtils.copyFile(selectedAxfFile, workingCopyAxfFile);
							getPort().getTarget().setAxfFile(workingCopyAxfFile);
						}

					} catch (IOException e) {
						Activator.log(e);
					}

					// The result comes back through the callback, so SWT widgets are only touched
					// inside asyncExec runnables on the display thread.
					getPort().getTarget().getBacktraces(new IHLBacktracesCallback() {
						public void backtracesReceived(final List<? extends IBacktraceBean> backtraces) {
							if (!monitor.isCanceled()) {
								Display.getDefault().asyncExec(new Runnable() {
									public void run() {
										if (backtracesTree != null && !backtracesTree.getTree().isDisposed()) {
											// A null or empty result is replaced by one
											// placeholder bean so the tree shows a message; its
											// label still goes through the firmware label lookup
											// in getText.
											if (backtraces == null || backtraces.isEmpty()) {
												List<IBacktraceBean> noBacktraces = new ArrayList<IBacktraceBean>();
												noBacktraces.add(new IBacktraceBean() {
													public String getBacktraceLabel() {
														return "No logged errors available";
													}

													// Returns an empty list, so the placeholder entry
													// has no child lines in the tree or in a copy.
													public List<String> getBacktraces() {
														return new ArrayList<String>();
													}
												});
												backtracesTree.setInput(noBacktraces);
											} else {
												backtracesTree.setInput(backtraces);
											}

										}

										// The working copy is deleted once the result is shown,
										// which is why the next refresh copies the file again.
										getPort().getTarget().getAxfFile().delete();

										// Because run returned ASYNC_FINISH, the job only ends
										// when done is called here or in the cancel branch.
										monitor.done();
										done(new Status(IStatus.OK, "com.syroto.tm.ui", "The backtraces have been retrieved successfully"));
									}
								});
							} else {
								// On cancellation the tree is cleared and the job is finished with
								// a CANCEL status.
								Display.getDefault().asyncExec(new Runnable() {
									public void run() {
										if (!backtracesTree.getTree().isDisposed()) {
											backtracesTree.setInput(null);
										}
									}
								});

								monitor.done();
								done(new Status(IStatus.CANCEL, "com.syroto.tm.ui", "Backtraces decoding : operation canceled"));
							}
						}
					}, monitor);

					// Keeps the job running after this method returns, until the callback calls
					// done.
					return Job.ASYNC_FINISH;
				}
			};
			// A user job, so the platform shows its progress to the user.
			backtraceJob.setUser(true);
			backtraceJob.schedule();
		} else {
			backtracesTree.setInput(null);
		}
		// Show the path of the selected axf file
		String filePath = "";
		if (selectedAxfFile != null) {
			filePath = selectedAxfFile.getAbsolutePath();
		}
		axfFileText.setText(filePath);
	}

	private void addClearAction(IToolBarManager toolBarManager) {
		// A UIJob runs on the display thread, so it can open the confirmation dialog directly.
		final UIJob run = new UIJob("Erase the logged errors") {
			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				boolean eraseit = MessageDialogWithToggle.openQuestion(Display.getDefault().getActiveShell(), "Erase the logged errors",
						"The logged errors will be definitely lost. Do you want to continue?");

				if (eraseit) {
					// After the port erases the backtraces the tree is emptied; nothing is read
					// again from the target.
					getPort().clearBacktraces();
					backtracesTree.setInput(null);
					return Status.OK_STATUS;
				} else {
					return Status.CANCEL_STATUS;
				}
			}
		};

		clearAction = new AbstractStatusAction(getPort()) {
			@Override
			public void run() {
				run.setUser(true);
				run.schedule();
			}

			@Override
			public MonitoredFeatures getMonitoredFeatures() {
				// Watches only the port state feature, unlike refresh and save, which use the
				// page's feature set.
				return TMModelMetadata.PORT__STATE;
			}
		};
		clearAction.setText("Erase the logged errors");
		clearAction.setToolTipText("Erase the e2prom logged errors");
		clearAction.setImageDescriptor(Activator.getImageDescriptor("icons/clear.gif"));
		toolBarManager.add(clearAction);
	}

	/**
	 * A cancelled dialog (null) changes nothing. Otherwise the chosen file is copied under the
	 * same name into the state location and set on the target before refreshing. If the copy
	 * fails, the new selection is kept but no refresh runs.
	 */
	private void openAxfFileDialog() {
		File axfFile = ChooseFileDialog.openDialog("axf", getPort().getDefaultAxfFile());
		if (axfFile != null) {
			File tmpDir = Activator.getDefault().getStateLocation().toFile();
			selectedAxfFile = axfFile;
			workingCopyAxfFile = new File(tmpDir, selectedAxfFile.getName());
			try {
				FileUtils.copyFile(selectedAxfFile, workingCopyAxfFile);
				getPort().getTarget().setAxfFile(workingCopyAxfFile);
				refreshInput();

			} catch (IOException e) {
				Activator.log(e);
			}
		}
	}

	private void addBacktracesTree(Composite parent) {
		Composite axfComp = getToolkit().createComposite(parent);
		// Three columns: the label, the read-only path text and the Browse button.
		GridLayoutFactory.swtDefaults().numColumns(3).equalWidth(false).applyTo(axfComp);

		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.TOP).grab(true, false).applyTo(axfComp);

		Label label = getToolkit().createLabel(axfComp, "AXF file path:");
		GridDataFactory.swtDefaults().align(SWT.BEGINNING, SWT.CENTER).grab(false, false).applyTo(label);

		axfFileText = getToolkit().createText(axfComp, "", SWT.READ_ONLY);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(axfFileText);
		monitoredFeatures.addFeature(new MonitoredFeature(axfFileText, new EStructuralFeature[] { TargetmanagementPackage.Literals.TARGET__AXF_FILE }));

		final Button browseButton = getToolkit().createButton(axfComp, "Browse", SWT.PUSH);
		GridDataFactory.swtDefaults().align(SWT.END, SWT.CENTER).grab(false, false).applyTo(browseButton);
		browseButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				openAxfFileDialog();
			}
		});
		// Browse is enabled only while the port is connected to something; this listener tracks
		// that feature and is stopped in dispose.
		buttonModelListener =
				new StatusListener(getPort()) {
					public void statusChanged(ComputerPort port) {
						browseButton.setEnabled(port.getConnectedTo() != null);
					}

					@Override
					public MonitoredFeatures getMonitoredFeatures() {
						return TMModelMetadata.PORT__CONNECTED_TO;
					}
				};
		// Sets the starting state directly, before any change has been reported to the listener.
		browseButton.setEnabled(getPort() != null && getPort().getConnectedTo() != null);
		buttonModelListener.startListening();

		Tree tree = getToolkit().createTree(parent, SWT.NONE);
		backtracesTree = new TreeViewer(tree);
		GridLayoutFactory.swtDefaults().applyTo(backtracesTree.getTree());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).applyTo(backtracesTree.getTree());
		ColumnViewerToolTipSupport.enableFor(backtracesTree);
		backtracesTree.setContentProvider(new BacktracesContentProvider());
		backtracesTree.setLabelProvider(new MyLabelProvider());

		// Expands every level, so each bean's trace lines are visible without clicking.
		backtracesTree.setAutoExpandLevel(AbstractTreeViewer.ALL_LEVELS);

		backtracesTree.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				StructuredSelection selection = (StructuredSelection) event.getSelection();

				// TODO avoid to analyze each backtrace item each time
				if (selection.getFirstElement() instanceof String) {
					String pathLabel = (String) selection.getFirstElement();

					Matcher matcher = SOURCE_PROJECT_PATTERN.matcher(pathLabel);
					try {
						if (matcher.find()) {
							// Matches the label again and checks that the file exists, so a trace
							// whose file is missing does nothing.
							File candidateSourceFile = getReachableSourceCodeFile(pathLabel);
							if (candidateSourceFile != null && candidateSourceFile.exists()) {
								// The double-click arrives on the display thread, so syncExec runs
								// the perspective switch at once, before the editor is opened.
								Display.getDefault().syncExec(new Runnable() {
									public void run() {
										UIHelper.switchToPerspective(
												"com.wavecom.openat.ide.openatPerspective",
												Activator.getDefault().getWorkbench().getActiveWorkbenchWindow());
									}
								});

								try {
									// Get the corresponding IFile of the original path
									IWorkspace workspace = ResourcesPlugin.getWorkspace();
									IPath location = Path.fromOSString(candidateSourceFile.toString());
									// getFileForLocation returns null for a file outside the
									// workspace; the NullPointerException this causes further down
									// is caught below and shown as an error.
									IFile sourceIFile = workspace.getRoot().getFileForLocation(location);

									IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

									// Get the associated editor descriptor
									IEditorDescriptor desc = PlatformUI.getWorkbench().getEditorRegistry().getDefaultEditor(sourceIFile.getName());

									// Open the editor and get the associated editor
									IEditorPart openEditor = page.openEditor(new FileEditorInput(sourceIFile), desc.getId());

									if (openEditor instanceof ITextEditor) {
										String line = matcher.group(3);
										if (line != null && line.trim().length() > 0) {
											// getLineOffset counts lines from zero, and the trace
											// counts them from one.
											gotoLine((ITextEditor) openEditor, Integer.valueOf(line) - 1);
										}
									}

								} catch (NullPointerException e) {
									MessageDialog.openError(getSite().getShell(), "Error", "Unable to find or open source file");
									Activator.logWarning(e, "Unable to find or open source file");
								}

							}
						}
					} catch (PartInitException e) {
						Activator.log(e);
					}
				}
			}
		});
	}

	/**
	 * Finds the offset of the zero-based line in the editor's document, puts an empty selection
	 * there and activates the editor. A line past the end raises BadLocationException, which is
	 * ignored, so the editor stays open at its previous position.
	 */
	private static void gotoLine(ITextEditor editor, int line) {
		IDocumentProvider provider = editor.getDocumentProvider();
		IDocument document = provider.getDocument(editor.getEditorInput());

		try {
			int start = document.getLineOffset(line);
			editor.selectAndReveal(start, 0);
			IWorkbenchPage page = editor.getSite().getPage();
			page.activate(editor);
		} catch (BadLocationException e) {
			// ignore
		}
	}

	/**
	 * Resolves group 2 against the selected axf's directory and returns the file only if it
	 * exists. With /w/build/app.axf and "f(../src/a.c:3)" the result is /w/build/../src/a.c. The
	 * label and tooltip providers call this for each trace line, so every call runs a regex match
	 * and a file-exists check.
	 */
	private File getReachableSourceCodeFile(String text) {
		Matcher matcher = SOURCE_PROJECT_PATTERN.matcher(text);
		String file = null;
		if (matcher.find()) {
			file = matcher.group(2);
			File candidateSourceFile = new File(selectedAxfFile.getParentFile(), file);

			if (candidateSourceFile.exists()) {
				return candidateSourceFile;
			}
		}
		return null;
	}

	/**
	 * Draws bean headers in bold, trace lines with a reachable source file as underlined links
	 * with an image, and all other lines as plain text.
	 */
	private class MyStyledLabelProvider extends LabelProvider implements DelegatingStyledCellLabelProvider.IStyledLabelProvider {

		private StyledString.Styler hyperlinkStyler = new StyledString.Styler() {
			@Override
			public void applyStyles(TextStyle textStyle) {
				// Uses the colour registered under the JFace hyperlink colour key.
				textStyle.foreground = JFaceResources.getColorRegistry().get(JFacePreferences.HYPERLINK_COLOR);
				textStyle.underline = true;
			}
		};

		private ImageDescriptor sourceOverlay;
		private StyledString.Styler boldStyler;
		private Font boldFont;

		public MyStyledLabelProvider() {
			super();
			sourceOverlay = Activator.getImageDescriptor("icons/access_source_code.gif");

			boldStyler = new StyledString.Styler() {

				// Copies each FontData with the extra style OR'ed into its existing style, keeping
				// name and height.
				private FontData[] getModifiedFontData(FontData[] originalData, int additionalStyle) {
					FontData[] styleData = new FontData[originalData.length];

					for (int i = 0; i < styleData.length; i++) {
						FontData base = originalData[i];
						styleData[i] = new FontData(base.getName(), base.getHeight(), base.getStyle() | additionalStyle);
					}
					return styleData;
				}

				public void applyStyles(TextStyle textStyle) {
					// The bold Font is built once from the tree's font, when a header label is
					// first styled, and disposed with this label provider.
					if (boldFont == null) {
						FontData[] boldFontData = getModifiedFontData(backtracesTree.getTree().getFont().getFontData(), SWT.BOLD);
						boldFont = new Font(Display.getCurrent(), boldFontData);
					}
					textStyle.font = boldFont;
				}
			};
		}

		/**
		 * Returns no image for bean headers or for trace lines whose file cannot be reached.
		 */
		@Override
		public Image getImage(Object element) {
			if (element instanceof String) {
				if (getReachableSourceCodeFile((String) element) != null) {
					// The image is shared from the plug-in's image registry, which disposes it.
					return Activator.getImageFromDescriptor("icons/access_source_code.gif", sourceOverlay);
				}
			}

			return null;
		}

		@Override
		public void dispose() {
			if (boldFont != null) {
				boldFont.dispose();
			}
			super.dispose();
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.LabelProvider#getText(java.lang.Object)
		 */
		@Override
		public String getText(Object element) {
			// A bean with a null label shows "<Unknown error>"; otherwise the firmware maps its
			// label to the displayed text.
			if (element instanceof IBacktraceBean) {
				IBacktraceBean backtrace = (IBacktraceBean) element;
				String originalLabel = backtrace.getBacktraceLabel();
				if (originalLabel != null) {
					return getPort().getTarget().getUsedFirmware().getExceptionLabelById(originalLabel);
				} else {
					return "<Unknown error>";
				}
			} else if (element instanceof String) {
				return (String) element;
			} else {
				return null;
			}
		}

		/**
		 * A reachable trace line gets the link style, a bean gets bold, and anything else gets
		 * plain text from getText.
		 */
		public StyledString getStyledText(Object element) {
			if (element instanceof String) {
				if (getReachableSourceCodeFile((String) element) != null) {
					return new StyledString(getText(element), hyperlinkStyler);
				}
			}
			if (element instanceof IBacktraceBean) {
				return new StyledString(getText(element), boldStyler);
			}

			return new StyledString(getText(element));
		}

	}

	/**
	 * Wraps the styled provider and adds the tooltip shown for reachable trace lines; tooltips
	 * appear because tool tip support was enabled on the viewer.
	 */
	private class MyLabelProvider extends DelegatingStyledCellLabelProvider {

		public MyLabelProvider() {
			super(new MyStyledLabelProvider());
		}

		@Override
		public String getToolTipText(Object element) {
			if (element instanceof String) {
				if (getReachableSourceCodeFile((String) element) != null) {
					return "Double-click to access to source code";
				}
			}
			return null;
		}

	}

	@Override
	public void setFocus() {
		// Focus is given only to a tree that exists and is not disposed.
		if (backtracesTree != null && !backtracesTree.getTree().isDisposed()) {
			backtracesTree.getTree().setFocus();
		}
	}

	@Override
	public void dispose() {
		// Stops the browse-button listener, cancels any running retrieval and deletes the target's
		// working copy of the axf file before the base class disposes the page.
		buttonModelListener.stopListening();
		if (backtraceJob != null) {
			backtraceJob.cancel();
		}

		if (getPort() != null) {
			Target target = getPort().getTarget();
			if (target != null) {
				if (target.getAxfFile() != null) {
					target.getAxfFile().delete();
				}
			}
		}
		super.dispose();
	}

	@Override
	public MonitoredFeatures getMonitoredFeatures() {
		return monitoredFeatures;
	}

	/* (non-Javadoc)
	 * @see com.syroto.tm.ui.commons.actions.CopyManager.CopyProvider#getStringSelection()
	 */
	@Override
	public String getStringSelection() {
		// Uses only the first selected element: a trace line is copied as it is, a bean as its
		// full block, and anything else gives an empty string.
		Object selection = ((StructuredSelection) backtracesTree.getSelection()).getFirstElement();
		if (selection instanceof String) {
			return (String) selection;
		} else if (selection instanceof IBacktraceBean) {
			return appendBacktrace((IBacktraceBean) selection);
		}
		return "";
	}

	/* (non-Javadoc)
	 * @see com.syroto.tm.ui.commons.actions.CopyManager.CopyProvider#getStringContent()
	 */
	@Override
	public String getStringContent() {
		StringBuilder buffy = new StringBuilder();
		@SuppressWarnings("unchecked")
		List<? extends IBacktraceBean> backtraces = (List<? extends IBacktraceBean>) backtracesTree.getInput();
		if (backtraces != null) {
			for (IBacktraceBean bean : backtraces) {
				buffy.append(appendBacktrace(bean));
			}
		}
		return buffy.toString();
	}

}
