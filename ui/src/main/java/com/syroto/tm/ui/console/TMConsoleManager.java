/*
 * Keeps one TMConsole for each ComputerPort of the TargetManager model and registers those
 * consoles with the Eclipse console manager. init first creates consoles for the ports already
 * present, then keeps the port-to-console map in step as ports are added or removed, and then
 * brings the matching console forward whenever the checked port in the device selection changes.
 * The map is the state shared by those listeners and by showConsole and getConsole, and dispose
 * detaches the listeners again. registerPartListener works apart from init: it opens the default
 * console whenever the standard console view is opened.
 */
package com.syroto.tm.ui.console;

import com.syroto.tm.model.listeners.PortListModificationListener;
import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.model.targetmanagement.TargetManager;
import com.syroto.tm.ui.devices.DeviceSelectionChangeListener;
import com.syroto.tm.ui.devices.DeviceSelectionUtil;
import com.syroto.tm.ui.devices.DeviceViewSelection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IConsoleManager;

public class TMConsoleManager {
	/**
	 * Single shared instance, created on the first getInstance call.
	 */
	private static TMConsoleManager instance = null;
	/**
	 * Lookup from port to its console, filled by createConsoleForEachPort and the model listener
	 * and read by showConsole and getConsole; being a HashMap, lookups rely on ComputerPort's
	 * equals and hashCode.
	 */
	private Map<ComputerPort, TMConsole> consolesMap = new HashMap<ComputerPort, TMConsole>();
	/**
	 * Resolved when the instance is built, so the console plugin must already be available at the
	 * first getInstance call.
	 */
	private IConsoleManager manager = ConsolePlugin.getDefault().getConsoleManager();
	private PortListModificationListener modelListener;
	private DeviceSelectionChangeListener masterDetailsListener;
	private IPartListener2 partListener;

	public static TMConsoleManager getInstance() {
		if (instance == null) {
			instance = new TMConsoleManager();
		}
		return instance;
	}

	/**
	 * Consoles for existing ports are created before any listener starts, so a removal or
	 * selection that arrives afterwards finds its port already mapped.
	 */
	public void init() {
		createConsoleForEachPort();
		listenPortListChanges();
		listenPortSelectionChange();
	}

	private void listenPortSelectionChange() {
		// Create listener
		masterDetailsListener = new DeviceSelectionChangeListener() {
			@Override
			public void selectionChanged(DeviceViewSelection dvSel) {
				// A null selection or a selection with no checked port leaves the console view
				// unchanged.
				if (dvSel != null) {
					ComputerPort checkedPort = dvSel.getCheckedPort();
					if (checkedPort != null) {
						showConsole(checkedPort);
					}
				}
			}
		};
		// Start to listen
		masterDetailsListener.startListening();

	}

	/**
	 * Undoes the three registrations; the part listener is removed only from the window that is
	 * active at this moment.
	 */
	public void dispose() {
		if (masterDetailsListener != null) {
			masterDetailsListener.stopListening();
		}
		TargetManager.eINSTANCE.eAdapters().remove(modelListener);
		IWorkbenchWindow activeWorkbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (null != activeWorkbenchWindow) {
			activeWorkbenchWindow.getPartService().removePartListener(partListener);
		}
	}

	private void createConsoleForEachPort() {
		List<IConsole> consoles = new ArrayList<IConsole>();
		for (ComputerPort port : TargetManager.eINSTANCE.getComputerPorts().values()) {
			TMConsole newConsole = new TMConsole(port);
			consolesMap.put(port, newConsole);
			consoles.add(newConsole);
		}
		// All initial consoles go to the console manager in one call.
		manager.addConsoles(consoles.toArray(new IConsole[consoles.size()]));
	}

	private void listenPortListChanges() {
		modelListener = new PortListModificationListener() {
			@Override
			public void portAdded(ComputerPort addedPort) {
				TMConsole consoleToAdd = new TMConsole(addedPort);
				consolesMap.put(addedPort, consoleToAdd);
				manager.addConsoles(new IConsole[] {consoleToAdd});
			}

			@Override
			public void portRemoved(ComputerPort removedPort) {
				// The console is taken out of the map before it is unregistered, so getConsole no
				// longer returns it.
				IConsole consoleToRemove = consolesMap.remove(removedPort);
				manager.removeConsoles(new IConsole[] {consoleToRemove});
			}

			@Override
			public void portsAdded(List<ComputerPort> newPorts) {
				List<IConsole> consolesToAdd = new ArrayList<IConsole>();
				for (ComputerPort oneAddedPort : newPorts) {
					TMConsole oneConsoleToAdd = new TMConsole(oneAddedPort);
					consolesToAdd.add(oneConsoleToAdd);
					consolesMap.put(oneAddedPort, oneConsoleToAdd);
				}
				manager.addConsoles(consolesToAdd.toArray(new IConsole[consolesToAdd.size()]));
			}

			@Override
			public void portsRemoved(List<ComputerPort> removedPorts) {
				List<IConsole> consolesToRemove = new ArrayList<IConsole>();
				for (ComputerPort oneRemovedPort : removedPorts) {
					TMConsole oneConsoleToRemove = consolesMap.remove(oneRemovedPort);
					consolesToRemove.add(oneConsoleToRemove);
				}
				manager.removeConsoles(consolesToRemove.toArray(new IConsole[consolesToRemove
						.size()]));
			}
		};
		modelListener.startListening();
	}

	/**
	 * The console is looked up in the map, and the Eclipse console manager is asked to show it in
	 * the console view.
	 */
	public void showConsole(ComputerPort port) {
		manager.showConsoleView(consolesMap.get(port));
	}

	public TMConsole getConsole(ComputerPort port) {
		return consolesMap.get(port);
	}

	/**
	 * The null check keeps the listener from being created and added more than once; it is
	 * attached to the window that is active at the time of the first call.
	 */
	public void registerPartListener() {
		if (partListener == null) {
			partListener = new IPartListener2() {

				@Override
				public void partActivated(IWorkbenchPartReference partRef) {
				}

				@Override
				public void partBroughtToTop(IWorkbenchPartReference partRef) {
				}

				@Override
				public void partClosed(IWorkbenchPartReference partRef) {
				}

				@Override
				public void partDeactivated(IWorkbenchPartReference partRef) {
				}

				@Override
				public void partHidden(IWorkbenchPartReference partRef) {
				}

				@Override
				public void partInputChanged(IWorkbenchPartReference partRef) {
				}

				@Override
				public void partOpened(IWorkbenchPartReference partRef) {
					// Only the opening of the standard console view reacts; every other part event
					// is ignored.
					if (IConsoleConstants.ID_CONSOLE_VIEW.equals(partRef.getId())) {
						openDefaultConsole();
					}

				}

				@Override
				public void partVisible(IWorkbenchPartReference partRef) {
				}
			};
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getPartService()
					.addPartListener(partListener);
		}

	}

	/**
	 * Prefers the port checked in the device selection and falls back to the model's default port
	 * when none is checked.
	 */
	public void openDefaultConsole() {
		ComputerPort checkedPort = DeviceSelectionUtil.getCheckedPort();
		if (checkedPort != null) {
			showConsole(checkedPort);
		} else {
			showConsole(TargetManager.eINSTANCE.getDefaultPort());
		}
	}

}
