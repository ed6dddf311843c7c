package com.syroto.tm.model.listeners;

import com.syroto.tm.model.targetmanagement.TargetmanagementPackage.Literals;
import com.wavecom.spm.model.wpkg.WpkgPackage;

import org.eclipse.core.runtime.IStatus;

/**
 * The features the usual port and target operations depend on (read-only sets).
 */
public final class TMModelMetadata {

	/** The port is open. */
	public static final MonitoredFeatures PORT__STATE = features(new MonitoredFeature(Literals.COMPUTER_PORT__STATE));

	/** The port is open and a target answers on it. */
	public static final MonitoredFeatures PORT__CONNECTED_TO = features(new MonitoredFeature(Literals.COMPUTER_PORT__STATE),
			new MonitoredFeature(Literals.COMPUTER_PORT__CONNECTED_TO));

	/** The port is open (error), a target answers on it (warning). */
	public static final MonitoredFeatures PORT__STATE_ERROR__TARGET_WARNING = features(new MonitoredFeature(Literals.COMPUTER_PORT__STATE),
			new MonitoredFeature(IStatus.WARNING, Literals.COMPUTER_PORT__CONNECTED_TO));

	/**
	 * What the heap (and task) status of the target needs: an open port, a target, its trace flows
	 * and levels and its firmware package.
	 */
	public static final MonitoredFeatures TARGET__GET_HEAP_STATUS = features(new MonitoredFeature(Literals.COMPUTER_PORT__STATE),
			new MonitoredFeature(Literals.COMPUTER_PORT__CONNECTED_TO), new MonitoredFeature(Literals.TARGET__TRACE_LABELS),
			new MonitoredFeature(Literals.TARGET__TRACE_LEVELS), new MonitoredFeature(WpkgPackage.Literals.CORE_TARGET_PLATFORM__USED_FIRMWARE));

	/**
	 * What the backtraces of the target need: an open port, a target, its firmware package and WCPU
	 * type.
	 */
	public static final MonitoredFeatures TARGET__GET_BACKTRACES = features(new MonitoredFeature(Literals.COMPUTER_PORT__STATE),
			new MonitoredFeature(Literals.COMPUTER_PORT__CONNECTED_TO), new MonitoredFeature(WpkgPackage.Literals.CORE_TARGET_PLATFORM__USED_FIRMWARE),
			new MonitoredFeature(Literals.TARGET__WCPU_TYPE));

	/**
	 * This class only holds constants.
	 */
	private TMModelMetadata() {
	}

	/**
	 * Argument order is feature order. Because the first of equal severities names the message,
	 * listing STATE first makes a closed port with no target report "The port is not open".
	 */
	private static MonitoredFeatures features(MonitoredFeature... features) {
		MonitoredFeatures result = new MonitoredFeatures();
		for (MonitoredFeature feature : features) {
			result.addFeature(feature);
		}
		// This is set only after adding, because addFeature() throws once the set is read-only.
		// Read-only keeps listeners from changing sets that every port shares; cloneMF() gives a
		// changeable copy.
		result.setReadOnly();
		return result;
	}
}
