/*
 * Stand-in for the helpers of the package manager of another product (outside code that no registry
 * serves): only the members TM calls, computed from the installed packages.
 */
package com.wavecom.spm.model.wpkg.util;

import com.wavecom.spm.model.wpkg.Firmware;
import com.wavecom.spm.model.wpkg.WPackageManager;
import com.wavecom.spm.model.wpkg.WirelessCPUConfig;

/**
 * Names the wireless CPUs and their basebands, from the configurations of the installed firmware
 * packages.
 */
public final class WcpuBasebandCompatibilityUtils {

	private WcpuBasebandCompatibilityUtils() {
	}

	/**
	 * @param wcpuId
	 *            a wireless CPU id, in any case
	 * @return its readable name, or the id itself when no installed firmware knows it
	 */
	public static String getWCpuLabel(String wcpuId) {
		WirelessCPUConfig config = findConfig(wcpuId);
		return config == null ? wcpuId : config.getLabel();
	}

	/**
	 * @param wcpuId
	 *            a wireless CPU id, in any case
	 * @return the type of its baseband, or the id itself when no installed firmware knows it
	 */
	public static String getWCpuType(String wcpuId) {
		WirelessCPUConfig config = findConfig(wcpuId);
		return config == null ? wcpuId : config.getBasebandType();
	}

	private static WirelessCPUConfig findConfig(String wcpuId) {
		for (Firmware firmware : WPackageManager.instance.getInstalledRepository().getFirmwares()) {
			WirelessCPUConfig config = firmware.getWCPUConfig(wcpuId);
			if (config != null) {
				return config;
			}
		}
		return null;
	}
}
