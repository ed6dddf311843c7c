/*
 * Stand-in for the .dwl parser of the package manager of another product (outside code that no
 * registry serves): only the members TM calls. The .dwl layout below is the stand-in's own; this
 * class uses nothing but the JDK, so the target stand-in can use it too.
 */
package com.wavecom.spm.utils.dwlparser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A parsed .dwl file. The layout (the stand-in's own): a text header, then the binary.
 * 
 * <pre>
 * DWL-TM 1                 first line, the magic
 * type=APPLICATION         APPLICATION, FIRMWARE or BOOTLOADER
 * name=Sample application  display name (for an application, the name the target reports)
 * version=1.0.0            version, as the target reports it once the file is installed
 * checksum=0A5A0100        checksum, hex, as the target reports it (read as a signed 32-bit int)
 * date=240301 14:45        build date "yymmdd hh:mm", as the target reports it
 * start=00260000           start address, hex
 * company=Syroto           (application) the company the target reports
 * wcpu=SM100               the wireless CPU id it is built for
 *                          an empty line ends the header
 * &lt;binary&gt;                 every byte after the empty line; its length is the binary size
 * </pre>
 * 
 * Header lines are <code>key=value</code> (UTF-8, '\n' or "\r\n" ends), unknown keys are kept;
 * only the magic, <code>type</code> and the empty line are required.
 */
public class ParsedDwlFile {

	/** The first line of a .dwl file. */
	public static final String MAGIC = "DWL-TM 1"; //$NON-NLS-1$

	private final Map<String, String> header = new LinkedHashMap<String, String>();

	private final DwlType type;

	private final int binSize;

	/**
	 * Parses a .dwl file.
	 * 
	 * @param file
	 *            the .dwl file
	 * @throws IOException
	 *             when the file cannot be read or is not in the layout above
	 */
	public ParsedDwlFile(File file) throws IOException {
		byte[] bytes = Files.readAllBytes(file.toPath());
		int start = 0;
		boolean first = true;
		while (true) {
			int end = start;
			while (end < bytes.length && bytes[end] != '\n') {
				end++;
			}
			if (end == bytes.length) {
				throw new IOException(file + ": no end of the .dwl header"); //$NON-NLS-1$
			}
			String line = new String(bytes, start, end - start, StandardCharsets.UTF_8);
			if (line.endsWith("\r")) { //$NON-NLS-1$
				line = line.substring(0, line.length() - 1);
			}
			start = end + 1;
			if (first) {
				if (!line.equals(MAGIC)) {
					throw new IOException(file + ": not a .dwl file (no " + MAGIC + " first line)"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				first = false;
			} else if (line.length() == 0) {
				break;
			} else {
				int equals = line.indexOf('=');
				if (equals < 0) {
					throw new IOException(file + ": not key=value in the .dwl header: " + line); //$NON-NLS-1$
				}
				header.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
			}
		}
		try {
			type = DwlType.valueOf(String.valueOf(header.get("type"))); //$NON-NLS-1$
		} catch (IllegalArgumentException e) {
			throw new IOException(file + ": unknown .dwl type " + header.get("type"), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		binSize = bytes.length - start;
	}

	/**
	 * @return what the file holds
	 */
	public DwlType getType() {
		return type;
	}

	/**
	 * @return the size of the binary (bytes), in decimal
	 */
	public String getBinSize() {
		return Integer.toString(binSize);
	}

	/**
	 * @return the display name, or null
	 */
	public String getName() {
		return header.get("name"); //$NON-NLS-1$
	}

	/**
	 * @return the version, or null
	 */
	public String getVersion() {
		return header.get("version"); //$NON-NLS-1$
	}

	/**
	 * @return the checksum (signed 32 bits, as the target's), or null when the header has none
	 * @throws NumberFormatException
	 *             when it is not hex
	 */
	public Integer getChecksum() {
		String checksum = header.get("checksum"); //$NON-NLS-1$
		return checksum == null ? null : Integer.valueOf((int) Long.parseLong(checksum, 16));
	}

	/**
	 * @param key
	 *            a header key (e.g. date, start, company, wcpu)
	 * @return its value, or null
	 */
	public String getField(String key) {
		return header.get(key);
	}
}
