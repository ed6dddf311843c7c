package com.syroto.tm.unwinder;

import com.syroto.tm.core.Activator;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Decodes a backtrace record of the target into its call stack. A record holds the 32-bit
 * big-endian return addresses of the stack, innermost first. Each address is looked up, with
 * addr2line (GNU binutils), in the application's AXF, then in the firmware's debug ELF.
 */
public class Unwinder {

	private final String[] debugFiles;

	/**
	 * @param debugFiles
	 *            the ELF files to look addresses up in, in that order
	 */
	Unwinder(String... debugFiles) {
		this.debugFiles = debugFiles;
	}

	/**
	 * @param rawBacktrace
	 *            one record: 32-bit big-endian return addresses, innermost first
	 * @return one line per address, in the record's order: "function (file:line)" (the file
	 *         relative to the ELF's folder when it lies below it), "function" when the ELF has no
	 *         line for it, or the address as "0x" and 8 hex digits when neither file knows it
	 */
	public List<String> unwind(byte[] rawBacktrace) {
		// Any 1 to 3 trailing bytes that do not make up a whole address are ignored; a 10-byte
		// record gives 2 addresses.
		String[] addresses = new String[rawBacktrace.length / 4];
		for (int i = 0; i < addresses.length; i++) {
			long address = 0;
			for (int b = 0; b < 4; b++) {
				// The mask stops a negative byte from sign-extending. The long keeps 0xFFFFFFFF
				// positive. The bytes 08 00 12 34 give "0x08001234".
				address = (address << 8) | (rawBacktrace[4 * i + b] & 0xFF);
			}
			addresses[i] = String.format("0x%08x", address); //$NON-NLS-1$
		}
		String[] frames = new String[addresses.length];
		for (String debugFile : debugFiles) {
			// Only frames that no earlier file resolved are looked up in this file, so the first
			// file that knows an address wins.
			List<Integer> unknown = new ArrayList<Integer>();
			for (int i = 0; i < frames.length; i++) {
				if (frames[i] == null) {
					unknown.add(i);
				}
			}
			// A null path is skipped, such as a missing firmware ELF.
			if (unknown.isEmpty() || debugFile == null) {
				continue;
			}
			String[] found = lookUp(debugFile, unknown, addresses);
			for (int k = 0; k < found.length; k++) {
				// found[k] belongs to unknown.get(k) because lookUp passes the addresses in the
				// order of the indexes.
				frames[unknown.get(k)] = found[k];
			}
		}
		for (int i = 0; i < frames.length; i++) {
			if (frames[i] == null) {
				frames[i] = addresses[i];
			}
		}
		return new ArrayList<String>(Arrays.asList(frames));
	}

	/**
	 * @return per index given, the frame found in the file, or null
	 */
	private String[] lookUp(String debugFile, List<Integer> indexes, String[] addresses) {
		String[] found = new String[indexes.size()];
		List<String> command = new ArrayList<String>(Arrays.asList("addr2line", "-f", "-C", "-e", debugFile)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		for (Integer index : indexes) {
			command.add(addresses[index]);
		}
		// The trailing separator makes the stripped path relative, with no leading separator.
		String folder = new File(debugFile).getAbsoluteFile().getParent() + File.separator;
		try {
			// stderr is discarded and only stdout is read.
			Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
			try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
				// two lines per address: the function, then file:line ("??" when unknown)
				for (int k = 0; k < found.length; k++) {
					String function = out.readLine();
					String location = out.readLine();
					// If the output is cut short, the remaining entries stay null, and those
					// frames fall back to the next file or to the hex address.
					if (location == null) {
						break;
					}
					if (!function.equals("??")) { //$NON-NLS-1$
						// Anything after " (" is dropped, so only the file:line is kept.
						int extra = location.indexOf(" ("); //$NON-NLS-1$
						location = extra < 0 ? location : location.substring(0, extra);
						location = location.startsWith(folder) ? location.substring(folder.length()) : location;
						// A location that starts with "??" means the file has no line for the
						// address, so only the function is given.
						found[k] = location.startsWith("??") ? function : function + " (" + location + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					}
				}
			}
		} catch (IOException e) {
			// If addr2line cannot be run, every frame for this file stays null and falls back the
			// same way.
			Activator.log(e);
		}
		return found;
	}
}
