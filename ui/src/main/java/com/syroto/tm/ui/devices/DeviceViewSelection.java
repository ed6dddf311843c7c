package com.syroto.tm.ui.devices;

import com.syroto.tm.model.targetmanagement.ComputerPort;

import org.eclipse.jface.viewers.StructuredSelection;

/**
 * <p>Class that defines a selection of the Device View.
 * This selection has a checked port and a selected port.</p>
 * 
 */
public class DeviceViewSelection extends StructuredSelection {

	/**
	 * Checked port
	 */
	private ComputerPort checkedPort = null;

	/**
	 * Selected port
	 */
	private ComputerPort selectedPort = null;

	/**
	 * Default constructor.
	 * @param checkedPort The checked port
	 * @param selectedPort  The selected port
	 */
	public DeviceViewSelection(ComputerPort checkedPort, ComputerPort selectedPort) {
		// A null selected port gives an empty structured selection instead of a selection that
		// holds null.
		super(selectedPort == null ? new Object[0] : new Object[] { selectedPort });

		this.checkedPort = checkedPort;
		this.selectedPort = selectedPort;
	}

	/**
	 * Empty only when both ports are null; a checked port alone makes the selection non-empty even
	 * though the structured content is empty.
	 */
	@Override
	public boolean isEmpty() {
		if (checkedPort == null && selectedPort == null) {
			return true;
		}
		return false;
	}

	public ComputerPort getCheckedPort() {
		return checkedPort;
	}

	/**
	 * The setters do not update the structured content set in the constructor.
	 */
	public void setCheckedPort(ComputerPort checkedPort) {
		this.checkedPort = checkedPort;
	}

	public ComputerPort getSelectedPort() {
		return selectedPort;
	}

	public void setSelectedPort(ComputerPort selectedPort) {
		this.selectedPort = selectedPort;
	}

	/**
	 * Uses the same two ports as equals, so equal selections always have equal hash codes.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((checkedPort == null) ? 0 : checkedPort.hashCode());
		result = prime * result
				+ ((selectedPort == null) ? 0 : selectedPort.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass())
			return false;
		DeviceViewSelection other = (DeviceViewSelection) obj;

		// Compare checked port
		if (checkedPort == null) {
			if (other.checkedPort != null)
				return false;
		} else if (!checkedPort.equals(other.checkedPort))
			return false;

		// Compare selected port
		if (selectedPort == null) {
			if (other.selectedPort != null)
				return false;
		} else if (!selectedPort.equals(other.selectedPort))
			return false;

		// All objects are identical, return true
		return true;
	}

}
