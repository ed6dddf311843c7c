package com.syroto.tm.model.listeners;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.swt.widgets.Control;

/**
 * A feature a status depends on: a path of features from the port (when the first feature is a
 * port's) or from the port's target (when it is a target's, inherited ones included), the severity
 * of the status while the feature is not set, and optionally the widget showing it.
 */
public class MonitoredFeature {

	/**
	 * This is compared numerically in StatusListener.getStatus(), where ERROR outranks WARNING.
	 */
	private final int severity;

	private final Control control;

	private final EStructuralFeature[] path;

	/**
	 * A feature whose absence is an error.
	 * 
	 * @param path
	 *            the path of features
	 */
	public MonitoredFeature(EStructuralFeature... path) {
		this(IStatus.ERROR, null, path);
	}

	/**
	 * @param severity
	 *            the {@link IStatus} severity while the feature is not set
	 * @param path
	 *            the path of features
	 */
	public MonitoredFeature(int severity, EStructuralFeature... path) {
		this(severity, null, path);
	}

	/**
	 * A feature whose absence is an error.
	 * 
	 * @param control
	 *            the widget showing the feature
	 * @param path
	 *            the path of features
	 */
	public MonitoredFeature(Control control, EStructuralFeature... path) {
		this(IStatus.ERROR, control, path);
	}

	/**
	 * @param severity
	 *            the {@link IStatus} severity while the feature is not set
	 * @param control
	 *            the widget showing the feature, or null
	 * @param path
	 *            the path of features
	 */
	public MonitoredFeature(int severity, Control control, EStructuralFeature... path) {
		this.severity = severity;
		this.control = control;
		// The path must be non-empty, because StatusListener reads its first and last entries. It
		// is copied so that a caller changing its array cannot alter an instance shared by every
		// port.
		this.path = path.clone();
	}

	/**
	 * @return the {@link IStatus} severity while the feature is not set
	 */
	public int getSeverity() {
		return severity;
	}

	/**
	 * @return the widget showing the feature, or null
	 */
	public Control getControl() {
		return control;
	}

	/**
	 * @return the path of features (a copy)
	 */
	public EStructuralFeature[] getPath() {
		// A copy, so that callers cannot change the path of a shared instance.
		return path.clone();
	}
}
