package com.syroto.tm.stubs.device;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the target stand-in takes from the sample installed packages of stubs/spm (their formats are
 * described by that stand-in's installed-folder reader and .dwl parser): the firmware, bootloader and
 * application it runs at first, the product type, the trace flows, the heap and task debug-trace
 * statuses, the remote-trace message ids, the exception labels, the memory symbols and the functions
 * of the firmware's debug ELF.
 */
final class Sample {

	/** One piece of software, as a .dwl header describes it. */
	static final class Software {

		boolean application, bootloader;

		String name, version, company, wcpu, date;

		long checksum, start, size;
	}

	/** One memory symbol. */
	static final class Symbol {

		String name;

		long address;

		int size;

		boolean ascii;
	}

	Software firmware, bootloader, application;

	String product;

	final List<String> flows = new ArrayList<String>();

	final Map<String, List<Integer>> heapFlows = new LinkedHashMap<String, List<Integer>>();

	final Map<String, List<Integer>> taskFlows = new LinkedHashMap<String, List<Integer>>();

	/** Remote-trace messages: {id, number of conversions}. */
	final List<int[]> remoteMessages = new ArrayList<int[]>();

	final List<String> exceptions = new ArrayList<String>();

	final List<Symbol> symbols = new ArrayList<Symbol>();

	/** The debug ELF's functions: {address, size}, by address. */
	final List<long[]> functions = new ArrayList<long[]>();

	private Sample() {
	}

	/**
	 * @param folder
	 *            the sample folder: one folder per installed package, each with its
	 *            package.properties
	 */
	static Sample read(Path folder) throws IOException {
		Sample sample = new Sample();
		try (DirectoryStream<Path> packages = Files.newDirectoryStream(folder)) {
			for (Path dir : packages) {
				Path file = dir.resolve("package.properties"); //$NON-NLS-1$
				if (!Files.isRegularFile(file)) {
					continue;
				}
				Properties p = properties(file);
				if ("firmware".equals(p.getProperty("type"))) { //$NON-NLS-1$ //$NON-NLS-2$
					sample.readFirmware(dir, p);
				} else if ("application".equals(p.getProperty("type"))) { //$NON-NLS-1$ //$NON-NLS-2$
					sample.application = parseDwl(Files.readAllBytes(dir.resolve(p.getProperty("binary.1.dwl")))); //$NON-NLS-1$
					try (DirectoryStream<Path> symbols = Files.newDirectoryStream(dir, "*.symbols")) { //$NON-NLS-1$
						for (Path symbolFile : symbols) {
							sample.readSymbols(symbolFile);
						}
					}
				}
			}
		}
		if (sample.firmware == null) {
			throw new IOException("no firmware package in " + folder); //$NON-NLS-1$
		}
		return sample;
	}

	private void readFirmware(Path dir, Properties p) throws IOException {
		String wcpu = p.getProperty("wcpus").split(",")[0].trim(); //$NON-NLS-1$ //$NON-NLS-2$
		String baseband = "baseband." + p.getProperty("wcpu." + wcpu + ".baseband") + "."; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		product = p.getProperty("wcpu." + wcpu + ".product"); //$NON-NLS-1$ //$NON-NLS-2$
		firmware = parseDwl(Files.readAllBytes(dir.resolve(p.getProperty("wcpu." + wcpu + ".update.1")))); //$NON-NLS-1$ //$NON-NLS-2$
		bootloader = parseDwl(Files.readAllBytes(dir.resolve(p.getProperty(baseband + "bootLoaderFile")))); //$NON-NLS-1$
		for (String line : lines(dir.resolve(p.getProperty("debugTraces")))) { //$NON-NLS-1$
			String[] fields = line.split(","); //$NON-NLS-1$
			List<Integer> levels = new ArrayList<Integer>();
			for (int i = 2; i < fields.length; i++) {
				levels.add(Integer.valueOf(fields[i].trim()));
			}
			("heap".equals(fields[0].trim()) ? heapFlows : taskFlows).put(fields[1].trim(), levels); //$NON-NLS-1$
			if (!flows.contains(fields[1].trim())) {
				flows.add(fields[1].trim());
			}
		}
		for (String flow : p.getProperty("appFlows", "").split(",")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if (!flow.trim().isEmpty() && !flows.contains(flow.trim())) {
				flows.add(flow.trim());
			}
		}
		Pattern conversion = Pattern.compile("%[-+ #0-9.]*[a-zA-Z]"); //$NON-NLS-1$
		for (String line : lines(dir.resolve(p.getProperty(baseband + "remoteTraces")))) { //$NON-NLS-1$
			int comma = line.indexOf(',');
			Matcher matcher = conversion.matcher(line.substring(comma + 1).replace("%%", "")); //$NON-NLS-1$ //$NON-NLS-2$
			int count = 0;
			while (matcher.find()) {
				count++;
			}
			remoteMessages.add(new int[] { Integer.parseInt(line.substring(0, comma).trim()), count });
		}
		exceptions.addAll(properties(dir.resolve(p.getProperty("exceptions"))).stringPropertyNames()); //$NON-NLS-1$
		exceptions.sort(null);
		readSymbols(dir.resolve(p.getProperty(baseband + "symbols"))); //$NON-NLS-1$
		readFunctions(Files.readAllBytes(dir.resolve(p.getProperty(baseband + "debugFile")))); //$NON-NLS-1$
	}

	/** Lines "name,address (hex, maybe with 0x),size,RAM|ROM[,ascii]". */
	private void readSymbols(Path file) throws IOException {
		for (String line : lines(file)) {
			String[] fields = line.split(","); //$NON-NLS-1$
			Symbol symbol = new Symbol();
			symbol.name = fields[0].trim();
			symbol.address = Long.parseLong(fields[1].trim().replaceFirst("^0[xX]", ""), 16); //$NON-NLS-1$ //$NON-NLS-2$
			symbol.size = Integer.parseInt(fields[2].trim());
			symbol.ascii = fields.length > 4 && "ascii".equals(fields[4].trim()); //$NON-NLS-1$
			symbols.add(symbol);
		}
	}

	/** The function symbols (with a size) of an ELF file's symbol table, 32 or 64 bits, either byte order. */
	private void readFunctions(byte[] elf) {
		ByteBuffer in = ByteBuffer.wrap(elf).order(elf[5] == 2 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
		boolean wide = elf[4] == 2;
		long sections = wide ? in.getLong(0x28) : in.getInt(0x20) & 0xFFFFFFFFL;
		int entrySize = in.getShort(wide ? 0x3A : 0x2E) & 0xFFFF;
		int count = in.getShort(wide ? 0x3C : 0x30) & 0xFFFF;
		for (int i = 0; i < count; i++) {
			int header = (int) (sections + (long) i * entrySize);
			if (in.getInt(header + 4) != 2) {
				continue; // not SHT_SYMTAB
			}
			long offset = wide ? in.getLong(header + 0x18) : in.getInt(header + 0x10) & 0xFFFFFFFFL;
			long size = wide ? in.getLong(header + 0x20) : in.getInt(header + 0x14) & 0xFFFFFFFFL;
			long symbolSize = wide ? in.getLong(header + 0x38) : in.getInt(header + 0x24) & 0xFFFFFFFFL;
			for (long s = offset; s + symbolSize <= offset + size; s += symbolSize) {
				int info = in.get((int) s + (wide ? 4 : 12)) & 0xFF;
				long value = wide ? in.getLong((int) s + 8) : in.getInt((int) s + 4) & 0xFFFFFFFFL;
				long length = wide ? in.getLong((int) s + 16) : in.getInt((int) s + 8) & 0xFFFFFFFFL;
				if ((info & 0xF) == 2 && length > 0) {
					functions.add(new long[] { value, length });
				}
			}
		}
		functions.sort((a, b) -> Long.compare(a[0], b[0]));
	}

	/**
	 * Reads a .dwl file: "DWL-TM 1", then "key=value" lines (type, name, version, company,
	 * checksum and start in hex, date, wcpu), an empty line and the binary. The Xmodem padding (0x1A)
	 * at its end is not part of it.
	 * 
	 * @param file
	 *            the file's bytes
	 * @return the software it holds, its size being the binary's
	 */
	static Software parseDwl(byte[] file) {
		int length = file.length;
		while (length > 0 && file[length - 1] == 0x1A) {
			length--;
		}
		Properties header = new Properties();
		int start = 0;
		int body = -1;
		for (int i = 0; i < length && body < 0; i++) {
			if (file[i] == '\n') {
				String line = new String(file, start, i - start, StandardCharsets.UTF_8).trim();
				int equals = line.indexOf('=');
				if (start == 0 && !line.startsWith("DWL-TM ")) { //$NON-NLS-1$
					throw new IllegalArgumentException("no DWL-TM header"); //$NON-NLS-1$
				} else if (line.isEmpty()) {
					body = i + 1;
				} else if (equals > 0) {
					header.setProperty(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
				}
				start = i + 1;
			}
		}
		if (body < 0) {
			throw new IllegalArgumentException("no end of the DWL-TM header"); //$NON-NLS-1$
		}
		Software software = new Software();
		software.application = "APPLICATION".equals(header.getProperty("type")); //$NON-NLS-1$ //$NON-NLS-2$
		software.bootloader = "BOOTLOADER".equals(header.getProperty("type")); //$NON-NLS-1$ //$NON-NLS-2$
		software.name = header.getProperty("name", ""); //$NON-NLS-1$ //$NON-NLS-2$
		software.version = header.getProperty("version", ""); //$NON-NLS-1$ //$NON-NLS-2$
		software.company = header.getProperty("company", ""); //$NON-NLS-1$ //$NON-NLS-2$
		software.wcpu = header.getProperty("wcpu", ""); //$NON-NLS-1$ //$NON-NLS-2$
		software.date = header.getProperty("date", ""); //$NON-NLS-1$ //$NON-NLS-2$
		software.checksum = Long.parseLong(header.getProperty("checksum", "0"), 16); //$NON-NLS-1$ //$NON-NLS-2$
		software.start = Long.parseLong(header.getProperty("start", "0"), 16); //$NON-NLS-1$ //$NON-NLS-2$
		software.size = length - body;
		return software;
	}

	private static Properties properties(Path file) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = Files.newInputStream(file)) {
			properties.load(in);
		}
		return properties;
	}

	/** The lines of a text file, without empty lines and "#" comments. */
	private static List<String> lines(Path file) throws IOException {
		List<String> lines = new ArrayList<String>(Files.readAllLines(file, StandardCharsets.UTF_8));
		lines.removeIf(line -> line.trim().isEmpty() || line.trim().startsWith("#")); //$NON-NLS-1$
		return lines;
	}
}
