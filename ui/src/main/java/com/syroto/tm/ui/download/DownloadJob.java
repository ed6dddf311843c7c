/*
 * Runs one DWL file download to the target behind a computer port as a user-visible Eclipse job
 * that finishes asynchronously. run copies the file into the plug-in state location, opens the
 * port if needed, then passes control through checkDownload (extension-point checkers),
 * checkAlreadyInstalled (user confirmation or Open AT area size check) and checkTargetAndDownload
 * (wait for target detection, then start the port download). Those steps hop between the job
 * thread, the UI thread, listener callbacks and a timer thread. Every terminal path reports a
 * status through done(IStatus) and deletes the working copy. DownloadProgressCallback turns port
 * download events into progress-monitor updates and forwards each one to the caller's callback.
 */
package com.syroto.tm.ui.download;

import com.syroto.tm.core.services.detection.IDetectionListener;
import com.syroto.tm.core.services.download.DownloadAdapter;
import com.syroto.tm.core.services.download.IDownloadCallback;
import com.syroto.tm.model.listeners.MonitoredFeatures;
import com.syroto.tm.model.listeners.StatusListener;
import com.syroto.tm.model.listeners.TMModelMetadata;
import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.model.targetmanagement.PortState;
import com.syroto.tm.model.util.AlreadyInstalledUtil;
import com.syroto.tm.ui.Activator;
import com.wavecom.spm.utils.dwlparser.DwlType;
import com.wavecom.spm.utils.dwlparser.ParsedDwlFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Instantiate a download job for a single file to be downloaded.
 *
 */
public class DownloadJob extends Job {

	/**
	 * Extension point queried by checkDownload; the "checker" attribute of each contributed
	 * element is instantiated and used only if it implements IDownloadCheck.
	 */
	private static final String CHECK_EXTENTION_POINT = "com.syroto.tm.ui.downloadcheck";

	/**
	 *
	 * Value is something like:<br>
	 * C:\target_project\OBSERVER_AdanfGsmAppLib_C29_v10000000.dwl
	 *
	 */
	private File dwlFile;

	/**
	 * Temporary copy of the DWL file, kept in the plug-in state location.
	 */
	private File workingCopyDwlFile;


	/**
	 * IDownloadCallback
	 */
	private IDownloadCallback callback;

	/**
	 * Computer port on which the download should be operated
	 */
	private ComputerPort computerPort;

	/**
	 * Create a download job for a <b>single</b> dwl file.
	 *
	 * @param dwlFile Absolute path towards DWL file.<br>
	 * Value is something like:<br>
	 * C:\target_project\OBSERVER_AdanfGsmAppLib_C29_v10000000.dwl
	 * @param computerPort  On which the download should be operated
	 * @param callback On which the job should return the result.
	 */
	public DownloadJob(File dwlFile, ComputerPort computerPort, IDownloadCallback callback) {
		// The job name shows the port name in brackets followed by the full DWL path, so parallel
		// downloads on different ports can be told apart in the progress view.
		super("["+computerPort.getName()+"]Download File: "
				+ dwlFile);
		this.dwlFile = dwlFile;
		this.computerPort = computerPort;
		this.callback = callback;
		// A non-system user job gets a visible progress dialog, and LONG priority schedules it
		// after shorter jobs.
		this.setSystem(false);
		this.setUser(true);
		this.setPriority(Job.LONG);
	}

	public DownloadJob(File dwlFile, ComputerPort computerPort){
		// Convenience form that passes a new DownloadAdapter, so the callback field is never null
		// on this path.
		this(dwlFile,computerPort,new DownloadAdapter());
	}
	/**
	 * Ask to the user if the download is allowed or not according Preferences parameters
	 * @param window the current window
	 * @return flag that indicates if download is allowed or not
	 */
	private static boolean confirmDownload(final IWorkbenchWindow window) {

	    // The policy is the JFace toggle value stored under the "TMDOWNLOAD__FORCE_DOWNLOAD" key.
	    // PROMPT shows a dialog, ALWAYS returns true, and any other value, including NEVER or an
	    // unset preference, falls through to false.
	    final IPreferenceStore store = Activator.getDefault().getPreferenceStore();
	    final String dwlPolicyPref = store.getString("TMDOWNLOAD__FORCE_DOWNLOAD");
	    if (MessageDialogWithToggle.PROMPT.equals(dwlPolicyPref)) {

	        final String message = "The selected file is already downloaded on the target.\n"
	        					 + "Do you want to download it again?";
	        final MessageDialogWithToggle dialog = MessageDialogWithToggle.openYesNoQuestion(window.getShell(),
        	            "File already on target",
        	            message,
        	            null,
        	            false,
        	            store,
        	            "TMDOWNLOAD__FORCE_DOWNLOAD");

	        final int result = dialog.getReturnCode();
	        // When the user ticks the toggle, YES is saved as ALWAYS and NO as NEVER, so later
	        // calls return at once without showing the dialog.
	        if (dialog.getToggleState()) {
	            store.setValue("TMDOWNLOAD__FORCE_DOWNLOAD",
	                result == IDialogConstants.YES_ID ? MessageDialogWithToggle.ALWAYS
	        	: MessageDialogWithToggle.NEVER);
	        }
	        if (result == IDialogConstants.YES_ID) {
	            return true;
	        }
	    } else if (MessageDialogWithToggle.ALWAYS.equals(dwlPolicyPref)) {
	        return true;
	    }

	    return false;
	}

	/**
	 * <p>
	 * Create download task in background with runnable job.
	 */
	@Override
	protected IStatus run(final IProgressMonitor monitor) {

	    // Create a temporary working copy of the DWL file
	    try {
	        // The plug-in state location is the directory that holds the working copy.
	        final File tmpDir = Activator.getDefault().getStateLocation().toFile();
	        // Each job has a working copy of its own, so that jobs for files with the same name in
	        // different folders do not share one state-location path.
	        this.workingCopyDwlFile = File.createTempFile("download", "-" + this.dwlFile.getName(), tmpDir);
	        // The already-installed check, the DWL parsing and downloadFile all read this copy
	        // rather than dwlFile. Each path that ends the job deletes it.
	        FileUtils.copyFile(this.dwlFile, this.workingCopyDwlFile);

	        // Open the port if needed
	        if (PortState.OPENED.equals(computerPort.getState())) {
	            // The port is already open, so the checks run directly on the job thread.
	            checkDownload(monitor);
	        } else {
	         // Start a Ui thread job to open port, must be done from UI thread
	            Display.getDefault().asyncExec(new Runnable() {

	                @Override
	                public void run() {
	                    try {

	                        // One-shot listener on the port's state feature that resumes the flow
	                        // once the port reports OPENED.
	                        final StatusListener portStateListener = new StatusListener(DownloadJob.this.computerPort) {

	                            @Override
	                            public void statusChanged(final ComputerPort port) {
	                                if (PortState.OPENED.equals(port.getState())) {
	                                    // This runs on whatever thread notifies the status change,
	                                    // not on the job thread.
	                                    checkDownload(monitor);
	                                    stopListening();
	                                } else if (PortState.CLOSING.equals(port.getState())) {
	                                    // A CLOSING state means the port will not open, so waiting
	                                    // for OPENED stops here.
	                                    stopListening();
	                                }
	                            }

	                            @Override
	                            public MonitoredFeatures getMonitoredFeatures() {
	                                return TMModelMetadata.PORT__STATE;
	                            }
	                        };
	                        // Listening starts before open() so the OPENED transition cannot be
	                        // missed.
	                        portStateListener.startListening();

	                        // Open the port
	                        DownloadJob.this.computerPort.open();

	                    } catch (final Exception e) {
	                        handleOpenPortError(e);
	                    }
	                }

	                private void handleOpenPortError(final Exception exception) {
	                    // Log
	                    Activator.logWarning(exception, "Error during download of " + DownloadJob.this.dwlFile);
	                    // Inform the Job with an ERROR status.
	                    DownloadJob.this.done(new Status(IStatus.ERROR,
	                        "com.syroto.tm.ui",
	                        "The download of DWL " + DownloadJob.this.dwlFile + " has failed",
	                        exception));
	                    // The job has already been told it failed, so the copy is no longer
	                    // needed.
	                    DownloadJob.this.workingCopyDwlFile.delete();

	                }
	            });
	        }

	    } catch (final IOException e) {
	        Activator.log(e);
	        done(new Status(IStatus.ERROR, "com.syroto.tm.ui", "The download of DWL " + this.dwlFile + " has failed", e));
	        // deleteQuietly tolerates a null file, which is the case when createTempFile itself
	        // threw.
	        FileUtils.deleteQuietly(this.workingCopyDwlFile);
	    }

	    // ASYNC_FINISH keeps the job running until one of the done(IStatus) calls made on the
	    // other threads ends it.
	    return Job.ASYNC_FINISH;
	}

	private void checkDownload(final IProgressMonitor monitor) {
	    final IConfigurationElement[] config = Platform.getExtensionRegistry()
	            .getConfigurationElementsFor(CHECK_EXTENTION_POINT);

	    try {
	        boolean performDownload = true;
	        final List<String> errorMessages = new ArrayList<String>();

	        for (final IConfigurationElement element : config) {

	            // If instantiation fails, a CoreException is thrown and handled below as an ERROR
	            // result for the whole job.
	            final Object extension = element.createExecutableExtension("checker");
	            if (extension instanceof IDownloadCheck) {
	                final IDownloadCheck checker = (IDownloadCheck) extension;
	                // Failing checkers do not stop the loop, so every checker runs and all their
	                // messages are gathered. For example, two failures produce two " - " lines in
	                // the dialog.
	                if (!checker.check(this.computerPort, this.dwlFile)) {
	                    performDownload = false;
	                    errorMessages.add(checker.getErrorMessage());
	                }
	            }
	        }
	        if (performDownload) {
	            checkAlreadyInstalled(monitor);
	        } else {
	            final StringBuilder messageBuilder = new StringBuilder(
	                    "The file can't be downloaded on the target due to following reason(s):\n\n");
	            for (final String message : errorMessages) {
	                messageBuilder.append(" - ");
	                messageBuilder.append(message);
	                messageBuilder.append("\n");
	            }
	            // The dialog must open on the UI thread. The job is ended with CANCEL only after
	            // the user has dismissed it.
	            Display.getDefault().asyncExec(new Runnable() {
	                @Override
	                public void run() {
	                MessageDialog.openError(Display.getDefault().getActiveShell(),
	                        "The download can't be done.",
	                        messageBuilder.toString());
	                monitor.done();
	                DownloadJob.this.done(new Status(IStatus.CANCEL,
	                        "com.syroto.tm.ui",
	                        "The download has been canceled"));
	                DownloadJob.this.workingCopyDwlFile.delete();
	                }
	            });

	        }
	    } catch (final CoreException ex) {
	        Activator.log(ex);
	        done(new Status(IStatus.ERROR, "com.syroto.tm.ui", "The download of DWL " + this.dwlFile + " has failed", ex));
	        this.workingCopyDwlFile.delete();
	    }
	}

	/**
	 * Check if the selected DWL file is already downloaded into the target
	 *
	 */
	private void checkAlreadyInstalled(final IProgressMonitor monitor) {
		try {
			final AlreadyInstalledUtil aiu = new AlreadyInstalledUtil();
			boolean alreadyInstalled;

			// The check runs against the port's target, using the working copy.
			alreadyInstalled = aiu.isAlreadyInstalledOnTarget(this.computerPort.getTarget(),
			        this.workingCopyDwlFile);

		    if (alreadyInstalled) {
				Display.getDefault().asyncExec(new Runnable() {
				    @Override
				    public void run() {

				        final IWorkbenchWindow window = PlatformUI.getWorkbench()
				                .getActiveWorkbenchWindow();
				        // This runs on the UI thread. checkTargetAndDownload only registers a
				        // listener and schedules a timer, so the UI thread is not blocked.
				        if (confirmDownload(window)) {
				            checkTargetAndDownload(monitor);
				        } else {
				            monitor.done();
				            DownloadJob.this.done(new Status(IStatus.CANCEL,
				                    "com.syroto.tm.ui",
				                    "The download has been canceled"));
				            DownloadJob.this.workingCopyDwlFile.delete();
				        }
				    }
				});
			} else {
			    // The Open AT area size check is reached only for files that are not already
			    // installed. A confirmed re-download skips it.
			    ParsedDwlFile parsedFile = aiu.parseDwlFile(this.workingCopyDwlFile);
			    if (!checkOpenATAreaSize(parsedFile)) {
			    	Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
							final IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
							MessageDialog.openError(window.getShell(), "Not enough Open AT area memory on " +
									"the embedded module", "The module memory configuration is not compatible. " +
									"Please check your Open AT area size.");
						    monitor.done();
	                        DownloadJob.this.done(new Status(IStatus.CANCEL,
	                                "com.syroto.tm.ui",
	                                "The download has been canceled"));
	                        DownloadJob.this.workingCopyDwlFile.delete();
						}
					});
			    } else {
			    	checkTargetAndDownload(monitor);
			    }
			}
		} catch (final Exception e) {
			// Any failure here, including a parse error or a bin size that is not numeric, ends
			// the job with CANCEL after an error dialog, not with ERROR.
			Activator.log(e);
			Display.getDefault().asyncExec(new Runnable() {

				@Override
				public void run() {
					final IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
					MessageDialog.openError(window.getShell(), "Error during file loading", "Due to following reasons the" +
							" file can't be loaded:\n" + e.getMessage());
				    monitor.done();
                    DownloadJob.this.done(new Status(IStatus.CANCEL,
                            "com.syroto.tm.ui",
                            "The download has been canceled"));
                    DownloadJob.this.workingCopyDwlFile.delete();
				}
			});
		}
	}



	/**
	 * Check if the dwl APP size is not too big for the selected target
	 *
	 * @param parsedFile
	 * @throws Exception
	 */
	private boolean checkOpenATAreaSize(ParsedDwlFile parsedFile) throws Exception {

	    // With no target, or with a DWL whose type is not APPLICATION or whose bin size is absent,
	    // the size check passes.
	    if (this.computerPort.getTarget() != null) {
				int maxOatAppFlashSize;
				int binSize;
				maxOatAppFlashSize = this.computerPort.getTarget().getMaxOatAppFlashSize();
				if (parsedFile.getType().equals(DwlType.APPLICATION)) {
					if (parsedFile.getBinSize() != null) {
						// The bin size is parsed as a decimal int. For example, "300000" against a
						// maximum of 262144 fails, while a size equal to the maximum passes.
						binSize = Integer.parseInt(parsedFile.getBinSize());
						// Display the error message when the application size > open at area size
						if(binSize > maxOatAppFlashSize){
						    return false;
						}
					}
				}
			}
			return true;
	}

	/**
	 * This method allows to check if a target is detected.<br>
	 * If not detected after 10 seconds then the target is not considered as valid<br>
	 * and the download cannot be done.
	 *
	 * @param monitor
	 */
	private void checkTargetAndDownload(final IProgressMonitor monitor) {

	    // A cancellation requested before this point ends the job without any polling.
	    if (!monitor.isCanceled()) {

	        // Named timer thread that drives both the progress ticks and the detection timeout.
	        final Timer pingTimeoutTimer = new Timer("Ping timeout");
	        final EList<String> baudList = new BasicEList<String>();
	        // Only the port's configured baud rate is offered to detection.
	        baudList.add(this.computerPort.getBaudrate());

	        final IDetectionListener detectionListener = new IDetectionListener() {

	            @Override
	            public void onDisconnection() {
	            }

	            @Override
	            public void onConnection(final String serialNumber, final String baudrate) {
	                // Dont check anymore for valid target
	                pingTimeoutTimer.cancel();
	                // The port download reads the working copy. Its events drive the monitor
	                // through DownloadProgressCallback.
	                DownloadJob.this.computerPort.downloadFile(
	                        DownloadJob.this.workingCopyDwlFile.getAbsolutePath(), true, true,
	                        new DownloadProgressCallback(monitor));
	                // Removing the listener after the first connection makes sure the download
	                // starts only once.
	                DownloadJob.this.computerPort.removeConnectionListener(this);
	            }
	        };
            // The baud rates and the listener are set before polling starts, so the first
            // detection is received.
            this.computerPort.setDetectedBaudRates(baudList);
            this.computerPort.addConnectionListener(detectionListener);
            this.computerPort.startPollingForConnection();

	        // Ten work units, one per second of waiting.
	        monitor.beginTask("Check target", 10);

	        // Start ping and timers
            pingTimeoutTimer.schedule(new TimerTask() {

                // The counter is held by this TimerTask and is touched only by the timer thread.
                private int count = 0;

                @Override
                public void run() {
                    if (!monitor.isCanceled()) {
                        this.count++;
                        monitor.worked(1);
                        // Timeout
                        if (this.count > 10) {
                            pingTimeoutTimer.cancel();
                            DownloadJob.this.computerPort.stopPolling();
                            DownloadJob.this.computerPort.removeConnectionListener(detectionListener);

                            // The timer thread has already cleaned up polling and the listener.
                            // Only the dialog and the job end run on the UI thread.
                            Display.getDefault().asyncExec(new Runnable() {

                                @Override
                                public void run() {
                                    // Download not authorized, display message to the user
                                    MessageDialog
                                            .openError(Display.getDefault().getActiveShell(),"No target detected",
                                                    "No target detected, please be sure to have a valid target connected before re-trying to download files.");
                                    cancelDownload(monitor, "No target detected");
                                }
                            });
                        }
                    } else {
                        pingTimeoutTimer.cancel();
                        DownloadJob.this.computerPort.stopPolling();
                        DownloadJob.this.computerPort.removeConnectionListener(detectionListener);
                        // User cancellation during detection ends the job from the timer thread,
                        // with no dialog.
                        cancelDownload(monitor, "The download has been canceled");
                    }
                }
            }, 0, 1000);
        } else {
            cancelDownload(monitor, "The download has been canceled");
        }
    }

	/**
	 * Shared ending for the detection phase. Unlike the other cancel paths in this file, it also
	 * notifies the caller's callback through onCancel.
	 */
	private void cancelDownload(final IProgressMonitor monitor, final String message) {
	    monitor.done();
	    done(new Status(IStatus.CANCEL,
	            "com.syroto.tm.ui", message));
	    this.workingCopyDwlFile.delete();
	    this.callback.onCancel();
	}


	/**
	 * Turns the port's download events into progress-monitor updates. onSuccess, onError and
	 * onCancel also end the job and delete the working copy, and every event is forwarded to the
	 * outer callback.
	 */
	private class DownloadProgressCallback implements IDownloadCallback {

		/**
		 * Last block number reported by onProgress. It is used to compute work deltas and label
		 * retry messages.
		 */
		private int dwlIndex = 0;
	    /** Progress monitor. */
		private IProgressMonitor monitor;
		/**
		 * Total block count, set in onStart and used as the denominator in the subtask labels.
		 */
		private int totalBlocks;
		/**
		 * Retries counted over the whole download. Once it is non-zero, every later progress label
		 * uses the retry format.
		 */
		private int retryCount = 0;

		public DownloadProgressCallback(final IProgressMonitor monitor) {
			this.monitor = monitor;
		}

		@Override
		public void onSuccess() {
		    // Records the thread delivering the event as the job's thread, since these events
		    // arrive on port threads rather than the job thread.
		    setThread(Thread.currentThread());
			this.monitor.done();

			// Report the successful download
			DownloadJob.this.done(new Status(IStatus.OK,"com.syroto.tm.ui",
					"The DWL " + DownloadJob.this.dwlFile + " have been downloaded successfully"));

			// Delete the temporary working copy
			DownloadJob.this.workingCopyDwlFile.delete();
			// Propagate the event
			DownloadJob.this.callback.onSuccess();
		}

		@Override
		public void onStart(final int nb) {
		    setThread(Thread.currentThread());
			this.totalBlocks = nb;
			// Restarts the monitor with one work unit per block, replacing the ten-unit detection
			// task.
			this.monitor.beginTask("Downloading: " + DownloadJob.this.dwlFile, nb);
			this.monitor.subTask("Switching in download mode (AT+WDWL)");
			// Propagate the event
			DownloadJob.this.callback.onStart(nb);

		}

		@Override
		public void onProgress(final int i) {
		    setThread(Thread.currentThread());
			// Work is reported as a delta. For example, moving from block 3 to block 7 adds 4
			// units.
			this.monitor.worked(i - this.dwlIndex);
			if (this.retryCount == 0)
			{
			   this.monitor.subTask("Block " + i + "/" + this.totalBlocks);
			}
			else
			{
				// In retry mode the label shows the previous block number, not i, and only the
				// next line advances dwlIndex.
				this.monitor.subTask("Block " + this.dwlIndex + "/" + this.totalBlocks + " - Retry count " + this.retryCount);
			}

			this.dwlIndex = i;
			// Propagate the event
			DownloadJob.this.callback.onProgress(i);
		}

		@Override
		public void onRetry() {
		    setThread(Thread.currentThread());
			// The label names the last completed block together with the running retry total.
			this.retryCount += 1;
			this.monitor.subTask("Block " + this.dwlIndex + "/" + this.totalBlocks + " - Retry count " + this.retryCount);

			// Propagate the event
			DownloadJob.this.callback.onRetry();
		}

		@Override
		public void onError() {
		    setThread(Thread.currentThread());
		    // A port-level error ends the job with CANCEL rather than ERROR. The details reach the
		    // user through the log entry and the error dialog.
		    this.monitor.done();
			// Inform the Job with a CANCEL status.
			DownloadJob.this.done(new Status(IStatus.CANCEL, "com.syroto.tm.ui",
					"An error occured during downloading of " + DownloadJob.this.dwlFile));
			// Log
			Activator.log("Error during download of " + DownloadJob.this.dwlFile, IStatus.ERROR);
			// Display
			Display.getDefault().asyncExec(new Runnable() {

			    @Override
			    public void run() {
			        final IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			        MessageDialog.openError(window.getShell(), "Download Error", "An error occured during downloading of " + DownloadJob.this.dwlFile);
			    }
			});
			// Delete the temporary working copy
			DownloadJob.this.workingCopyDwlFile.delete();
			// Propagate the event
			DownloadJob.this.callback.onError();
		}

		@Override
		public void onCancel() {
		    setThread(Thread.currentThread());
			this.monitor.done();
			// Inform the Job with a CANCEL status.
			DownloadJob.this.done(new Status(IStatus.CANCEL, "com.syroto.tm.ui",
					"The download have been canceled"));
			// Delete the temporary working copy
			DownloadJob.this.workingCopyDwlFile.delete();
			// Propagate the event
			DownloadJob.this.callback.onCancel();
		}

        @Override
        public void onReboot() {
            setThread(Thread.currentThread());
            // A reboot only changes the label. The job keeps waiting for a terminal event.
            this.monitor.subTask("Target rebooting");
            // Propagate the event
            DownloadJob.this.callback.onReboot();
        }
	}

    @Override
    protected void canceling() {
        // Job.cancel() calls this hook, which passes the request to the port so an ongoing
        // transfer can stop.
        this.computerPort.cancelDownload();

    }
}
