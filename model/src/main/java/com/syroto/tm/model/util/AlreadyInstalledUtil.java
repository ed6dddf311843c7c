package com.syroto.tm.model.util;

import com.syroto.tm.model.targetmanagement.EmbeddedBinary;
import com.syroto.tm.model.targetmanagement.Target;
import com.wavecom.spm.utils.dwlparser.ParsedDwlFile;

import java.io.File;
import java.io.IOException;

/**
 * Tells whether a .dwl file is what a target already runs.
 */
public class AlreadyInstalledUtil {

	/**
	 * @param dwlFile
	 *            a .dwl file
	 * @return the parsed file
	 * @throws IOException
	 *             when the file cannot be read or parsed
	 */
	public ParsedDwlFile parseDwlFile(File dwlFile) throws IOException {
		return new ParsedDwlFile(dwlFile);
	}

	/**
	 * @param target
	 *            the target, or null
	 * @param dwlFile
	 *            a .dwl file
	 * @return true when the target's binary of the file's kind (application, firmware, bootloader)
	 *         has the file's version, and its checksum when the file gives one
	 * @throws IOException
	 *             when the file cannot be read or parsed
	 */
	public boolean isAlreadyInstalledOnTarget(Target target, File dwlFile) throws IOException {
		if (target == null) {
			return false;
		}
		// An unreadable file throws here, before any binary is looked at.
		ParsedDwlFile parsed = parseDwlFile(dwlFile);
		EmbeddedBinary binary;
		switch (parsed.getType()) {
		case APPLICATION:
			binary = target.getOpenatAppBinary();
			break;
		case FIRMWARE:
			binary = target.getFirmwareBinary();
			break;
		// Any kind other than application or firmware is compared with the bootloader.
		default:
			binary = target.getBootloaderBinary();
		}
		// A missing binary or a null version counts as not installed. Versions must be equal
		// exactly.
		if (binary == null || binary.getVersion() == null || !binary.getVersion().equals(parsed.getVersion())) {
			return false;
		}
		// A file without a checksum matches on version alone. A file checksum compared with a null
		// target checksum gives false.
		Integer checksum = parsed.getChecksum();
		return checksum == null || checksum.equals(binary.getChecksum());
	}
}
