package com.syroto.tm.model.listeners;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered set of {@link MonitoredFeature}s. It holds nothing of a port, so one instance may serve
 * every port; once made read-only it cannot change.
 */
public class MonitoredFeatures {

	private final List<MonitoredFeature> features = new ArrayList<MonitoredFeature>();

	private boolean readOnly;

	/**
	 * @param feature
	 *            a feature to monitor
	 * @throws UnsupportedOperationException
	 *             when the set is read-only
	 */
	public void addFeature(MonitoredFeature feature) {
		// Read-only only blocks additions; the features themselves cannot be changed.
		if (readOnly) {
			throw new UnsupportedOperationException("read-only monitored features"); //$NON-NLS-1$
		}
		features.add(feature);
	}

	/**
	 * Makes the set read-only.
	 */
	public void setReadOnly() {
		readOnly = true;
	}

	/**
	 * @return a copy that can be changed
	 */
	public MonitoredFeatures cloneMF() {
		MonitoredFeatures copy = new MonitoredFeatures();
		// The copy shares the feature instances, which cannot be changed, and is not read-only,
		// because a new set starts writable.
		copy.features.addAll(features);
		return copy;
	}

	/**
	 * @return the features, in the order they were added (read-only)
	 */
	public List<MonitoredFeature> getFeatures() {
		// A live view: it reflects features added later.
		return Collections.unmodifiableList(features);
	}
}
