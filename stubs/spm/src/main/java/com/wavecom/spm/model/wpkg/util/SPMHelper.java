/*
 * Stand-in for the helpers of the package manager of another product (outside code that no registry
 * serves): only the members TM calls, computed from the installed packages.
 */
package com.wavecom.spm.model.wpkg.util;

import com.wavecom.spm.model.wpkg.Application;
import com.wavecom.spm.model.wpkg.ApplicationBinary;
import com.wavecom.spm.model.wpkg.BaseBandConfig;
import com.wavecom.spm.model.wpkg.Firmware;
import com.wavecom.spm.model.wpkg.InstalledRepository;
import com.wavecom.spm.model.wpkg.WPackageManager;
import com.wavecom.spm.model.wpkg.WirelessCPUConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds installed packages and their parts for a target.
 */
public final class SPMHelper {

	private SPMHelper() {
	}

	/**
	 * @param fwVersion
	 *            the firmware version the target reports
	 * @param checksum
	 *            the firmware checksum the target reports
	 * @param repository
	 *            the repository to search, or null for the installed packages
	 * @return the first firmware package with that version and checksum, or null
	 */
	public static Firmware getCompliantFirmwareFromTargetInfo(String fwVersion, int checksum,
			InstalledRepository repository) {
		for (Firmware firmware : firmwares(repository)) {
			if (firmware.getIdentifier().getVersion().equals(fwVersion) && firmware.getChecksum() == checksum) {
				return firmware;
			}
		}
		return null;
	}

	/**
	 * @param fwVersion
	 *            the firmware version the target reports
	 * @param repository
	 *            the repository to search, or null for the installed packages
	 * @return the first firmware package with that version, or null
	 */
	public static Firmware getCompliantFirmwareFromTargetInfo(String fwVersion, InstalledRepository repository) {
		for (Firmware firmware : firmwares(repository)) {
			if (firmware.getIdentifier().getVersion().equals(fwVersion)) {
				return firmware;
			}
		}
		return null;
	}

	/**
	 * @param firmware
	 *            a firmware package
	 * @param wcpuId
	 *            a wireless CPU id, in any case
	 * @return the baseband configuration of the firmware for that wireless CPU, or null when the
	 *         firmware does not run on it
	 */
	public static BaseBandConfig getBasebandConfigFromWcpuID(Firmware firmware, String wcpuId) {
		WirelessCPUConfig config = firmware.getWCPUConfig(wcpuId);
		return config == null ? null : getBasebandConfigFromWcpuType(firmware, config.getBasebandType());
	}

	/**
	 * @param firmware
	 *            a firmware package
	 * @param basebandType
	 *            a baseband type (see {@link WcpuBasebandCompatibilityUtils#getWCpuType(String)})
	 * @return the baseband configuration of the firmware for that type, or null
	 */
	public static BaseBandConfig getBasebandConfigFromWcpuType(Firmware firmware, String basebandType) {
		for (BaseBandConfig config : firmware.getBaseBandConfigs()) {
			if (config.getType().equalsIgnoreCase(basebandType)) {
				return config;
			}
		}
		return null;
	}

	/**
	 * @param wcpuId
	 *            a wireless CPU id, in any case
	 * @return the installed firmware packages that run on that wireless CPU (may be empty)
	 */
	public static List<Firmware> getFirmwaresCompatibleWithWCPUID(String wcpuId) {
		List<Firmware> compatible = new ArrayList<Firmware>();
		for (Firmware firmware : firmwares(null)) {
			if (firmware.getWCPUConfig(wcpuId) != null) {
				compatible.add(firmware);
			}
		}
		return compatible;
	}

	/**
	 * @param application
	 *            an application package
	 * @param wcpuType
	 *            the wireless CPU id of the target
	 * @param usedFirmware
	 *            the firmware package the target runs, or null when unknown
	 * @param totalRamSize
	 *            the RAM size of the target (bytes)
	 * @return the first binary of the application for that wireless CPU, whose firmware (if it
	 *         names one) is the used firmware and whose RAM need fits; or null
	 */
	public static ApplicationBinary getTargetAndFWCompliantAppBinary(Application application, String wcpuType,
			Firmware usedFirmware, int totalRamSize) {
		for (ApplicationBinary binary : application.getBinaries()) {
			String firmwareVersion = binary.getFirmwareVersion();
			if (binary.getWcpuType().equalsIgnoreCase(wcpuType)
					&& (firmwareVersion == null || usedFirmware != null
							&& firmwareVersion.equals(usedFirmware.getIdentifier().getVersion()))
					&& binary.getMinRamSizeInBytes() <= totalRamSize) {
				return binary;
			}
		}
		return null;
	}

	private static List<Firmware> firmwares(InstalledRepository repository) {
		return (repository == null ? WPackageManager.instance.getInstalledRepository() : repository).getFirmwares();
	}
}
