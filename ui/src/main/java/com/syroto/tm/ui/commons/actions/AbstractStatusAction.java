package com.syroto.tm.ui.commons.actions;

import com.syroto.tm.model.listeners.IStatusListener;
import com.syroto.tm.model.listeners.MonitoredFeatures;
import com.syroto.tm.model.listeners.StatusListener;
import com.syroto.tm.model.targetmanagement.ComputerPort;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.Action;

/**
 * Abstract action contributed to toolbars with port-dependent state
 * 
 */
public abstract class AbstractStatusAction extends Action implements IStatusListener {

	/**
	 * Listener for port state changed
	 */
	private StatusListener portStateListener = null;
	
	/**
	 * flag to know if the action is disposed
	 */
	private boolean disposed = false;

	private ComputerPort port = null;
	
	/**
	 * Constructor for an action monitoring a Port
	 * @param port Port associated to this action
	 */
	public AbstractStatusAction(ComputerPort port) {
		this("", AS_UNSPECIFIED, port);
	}
	
	/**
	 * Constructor for an action monitoring a Port
	 * 
	 * @param text
	 *            text of the action
	 * @param style
	 *            style of the action
	 * @param port Port associated to this action
	 */
	public AbstractStatusAction(String text, int style, ComputerPort port) {
		super(text, style);
		this.port = port;
		// The listener delegates to this action's overridable methods, so subclasses that compute
		// the port dynamically are followed.
		portStateListener = new StatusListener(port) {
			@Override
			protected ComputerPort getPort() {
				return AbstractStatusAction.this.getPort();
			}
			
			@Override
			public void statusChanged(ComputerPort port) {
				AbstractStatusAction.this.statusChanged(port);
			}
			
			@Override
			public MonitoredFeatures getMonitoredFeatures() {
				return AbstractStatusAction.this.getMonitoredFeatures();
			}
		};
		
		// Listening starts here; dispose() is the only place it stops.
		portStateListener.startListening();
		
		// Sets the enabled state straight away, before any status event arrives.
		refreshState();
	}

	/**
	 * Refresh the state of this action according to the port state
	 */
	public void refreshState() {
		// The action is disabled when there is no port or the port status has ERROR severity.
		setEnabled(shouldBeEnabled());
	}
	
	public void dispose() {
		// Only marks the flag; the action itself is not removed from its contribution manager.
		disposed = true;
		portStateListener.stopListening();
	}
	
	/**
	 * @return <code>true</code> if the action should be enabled according to the port state
	 */
	protected boolean shouldBeEnabled() {
		if (getPort() != null && portStateListener.getStatus().getSeverity() != IStatus.ERROR) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public boolean isDisposed() {
		return disposed;
	}
	
	protected StatusListener getPortStateListener() {
		return portStateListener;
	}
	
	protected ComputerPort getPort() {
		return port;
	}
	
	public void statusChanged(ComputerPort port) {
		refreshState();
	}
}
