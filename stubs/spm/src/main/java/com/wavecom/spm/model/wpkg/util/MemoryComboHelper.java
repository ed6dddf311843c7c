/*
 * Stand-in for the helpers of the package manager of another product (outside code that no registry
 * serves): only the members TM calls, computed from the installed packages.
 */
package com.wavecom.spm.model.wpkg.util;

import com.wavecom.spm.model.wpkg.Firmware;
import com.wavecom.spm.model.wpkg.MemoryCombo;
import com.wavecom.spm.model.wpkg.WPackageManager;

/**
 * Finds the memory sizes of a module variant.
 */
public final class MemoryComboHelper {

	private MemoryComboHelper() {
	}

	/**
	 * @param name
	 *            the name of a memory combo: the last letter of a product type
	 * @return the first combo of that name the installed firmware packages know, or null
	 */
	public static MemoryCombo getComboFromName(String name) {
		for (Firmware firmware : WPackageManager.instance.getInstalledRepository().getFirmwares()) {
			for (MemoryCombo combo : firmware.getMemoryCombos()) {
				if (combo.getName().equals(name)) {
					return combo;
				}
			}
		}
		return null;
	}
}
