/*
 * Part of the stand-in for the package manager of another product (outside code that no registry
 * serves): its own reader of the folder of installed packages. The layout and the formats below are
 * the stand-in's own; the target stand-in reads the same files.
 */
package com.wavecom.spm.model.wpkg.impl;

import com.syroto.tm.stubs.spm.internal.Log;
import com.wavecom.spm.core.pkg.PackedResource;
import com.wavecom.spm.core.pkg.PkgFactory;
import com.wavecom.spm.core.pkg.impl.PackedResourceImpl;
import com.wavecom.spm.model.wpkg.InstalledRepository;
import com.wavecom.spm.model.wpkg.WpkgFactory;
import com.wavecom.spm.model.wpkg.util.SymbolsParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Reads the folder of installed packages (see {@link com.wavecom.spm.model.wpkg.WPackageManager}).
 * All files are plain text (UTF-8); in the CSV files, blank lines and lines starting with '#' are
 * skipped and cells are separated by ','.
 * 
 * <h3>Folder</h3>
 * One sub-folder per installed package, holding a <code>package.properties</code> (a sub-folder
 * without it is ignored; a package with a faulty file is logged and skipped). Packages are read in
 * the order of their folder names. Paths in <code>package.properties</code> are relative to the
 * package folder, '/'-separated. The sample (<code>stubs/spm/sample/</code>, shipped under
 * <code>sample/</code> in the bundle together with the built ELF):
 * 
 * <pre>
 * sample-firmware/
 *   package.properties              the firmware package (keys below)
 *   debugtraces.csv                 heap and tasks debug-trace statuses
 *   exceptions.properties           exception labels
 *   updates/firmware.dwl            the WCPU update (.dwl, FIRMWARE)
 *   baseband/sbb1/debug.elf         debug ELF, built by the module from src/main/c/sample-firmware.c
 *   baseband/sbb1/bootloader.dwl    the bootloader (.dwl, BOOTLOADER)
 *   baseband/sbb1/traces.csv        remote-trace database
 *   baseband/sbb1/symbols.csv       RAM/ROM memory symbols
 *   help/at/helpbook.xml            AT-command help book
 *   help/at/atcommands.html         its page
 * sample-application/
 *   package.properties              the application package
 *   sample-app.dwl                  its binary (.dwl, APPLICATION)
 *   sample-app.symbols              its RAM symbols (symbols format), for the RAM view's file chooser
 * </pre>
 * 
 * <h3>package.properties of a firmware (java.util.Properties syntax)</h3>
 * 
 * <pre>
 * type=firmware
 * name, version, innerId      the identifier; innerId is the first segment of the help hrefs
 * checksum                    the firmware checksum as the target reports it: hex digits, read as a
 *                             signed 32-bit int ("9E3779B9" is -1640531527)
 * pluginPathOffset            the second segment of the help hrefs (default "")
 * appFlows                    names of the application trace flows, ','-separated
 * helpBooks                   help-book folders, ','-separated
 * debugTraces                 the debug-trace CSV (optional)
 * exceptions                  the exception labels file (optional)
 * memcombo.&lt;name&gt;=&lt;RAM KB&gt;,&lt;flash KB&gt;   a memory combo; its name is the last letter of a product type
 * wcpus                       the wireless CPU ids, ','-separated (looked up without case)
 * wcpu.&lt;id&gt;.label           readable name (default: the id)
 * wcpu.&lt;id&gt;.baseband        its baseband type (one of basebands)
 * wcpu.&lt;id&gt;.product         product type of a module with that CPU; read only by the target stand-in
 * wcpu.&lt;id&gt;.update.&lt;n&gt;      an update .dwl, n = 1, 2, ... up to the first missing one
 * wcpu.&lt;id&gt;.update.&lt;n&gt;.location   what tells the update from the others (default "")
 * basebands                   the baseband types, ','-separated
 * baseband.&lt;type&gt;.debugFile          the debug ELF
 * baseband.&lt;type&gt;.bootLoaderVersion  the bootloader version (letters, digits and '_' only)
 * baseband.&lt;type&gt;.bootLoaderFile     the bootloader .dwl
 * baseband.&lt;type&gt;.remoteTraces       the remote-trace CSV (optional)
 * baseband.&lt;type&gt;.symbols            the memory-symbols CSV (optional)
 * </pre>
 * 
 * <h3>package.properties of an application</h3>
 * 
 * <pre>
 * type=application
 * name, version, innerId      the identifier
 * binary.&lt;n&gt;.dwl             a binary .dwl, n = 1, 2, ... up to the first missing one
 * binary.&lt;n&gt;.wcpu            the wireless CPU id it runs on (compared without case)
 * binary.&lt;n&gt;.firmware        the firmware version it needs (optional: any firmware)
 * binary.&lt;n&gt;.minRam          the RAM it needs, KB (optional: 0)
 * </pre>
 * 
 * <h3>Files</h3>
 * <ul>
 * <li>Debug-trace CSV: <code>heap|tasks,&lt;flow&gt;,&lt;level&gt;[,&lt;level&gt;...]</code>: the
 * trace flow (named as the target names it) and its levels to enable before a heap or tasks status
 * dump, decimal and 1-based.</li>
 * <li>Exception labels (java.util.Properties): <code>&lt;label&gt;=&lt;text&gt;</code>, the label
 * being the last local trace the target sends before a backtrace (spaces in it escaped as
 * <code>\ </code>).</li>
 * <li>Remote-trace CSV: <code>&lt;message id&gt;,&lt;printf-style format&gt;</code>, the id
 * decimal, the format being the rest of the line after the first ','.</li>
 * <li>Memory symbols (firmware CSV and application <code>.symbols</code>, see
 * {@link SymbolsParser}): <code>&lt;name&gt;,&lt;address&gt;,&lt;size&gt;,RAM|ROM[,ascii]</code>,
 * the address hex (an optional 0x), the size decimal in bytes, "ascii" for a symbol holding
 * text.</li>
 * <li>helpbook.xml: no comment before the root element; the root's first element child is the topic
 * group; each of its element children has a <code>keyword</code> attribute (the AT command without
 * "AT+"/"AT&amp;", or "AT", "ATI"...) and a first element child whose <code>href</code> is
 * <code>&lt;innerId&gt;/&lt;pluginPathOffset&gt;/&lt;help-book folder&gt;/&lt;page&gt;.html#&lt;anchor&gt;</code>.
 * Whitespace between elements is expected (the reader takes child #1 of each).</li>
 * <li>.dwl: see {@link com.wavecom.spm.utils.dwlparser.ParsedDwlFile}.</li>
 * </ul>
 * 
 * <h3>What the sample's target reports</h3> For the sample to match, the target stand-in reports in
 * <code>ati9</code> <code>"FW","SAMPLE.SM100G","R1.2a.SM100",...,"9E3779B9",...</code> (product
 * type SM100G: memory combo G; firmware version R1.2a; WCPU SM100; checksum), in <code>ati3</code>
 * <code>R1.2a.SM100 ...</code>, and <code>"DWL","BL_3_1",...</code> for the bootloader.
 */
public final class InstalledFolderReader {

	/** The descriptor file of a package. */
	public static final String DESCRIPTOR = "package.properties"; //$NON-NLS-1$

	private InstalledFolderReader() {
	}

	/**
	 * Reads the installed packages of a folder; faulty packages are logged and skipped.
	 * 
	 * @param folder
	 *            the folder of installed packages, or null
	 * @return the installed packages (none when the folder cannot be read)
	 */
	public static InstalledRepository read(File folder) {
		InstalledRepository repository = WpkgFactory.eINSTANCE.createInstalledRepository();
		File[] packages = folder == null ? null : folder.listFiles();
		if (packages == null) {
			Log.warning("No folder of installed packages: " + folder, null); //$NON-NLS-1$
			return repository;
		}
		Arrays.sort(packages);
		for (File dir : packages) {
			File descriptor = new File(dir, DESCRIPTOR);
			if (descriptor.isFile()) {
				try {
					Properties p = readProperties(descriptor);
					String type = p.getProperty("type"); //$NON-NLS-1$
					if ("firmware".equals(type)) { //$NON-NLS-1$
						repository.getFirmwares().add(readFirmware(dir, p));
					} else if ("application".equals(type)) { //$NON-NLS-1$
						repository.getApplications().add(readApplication(dir, p));
					} else {
						throw new IOException("unknown package type " + type); //$NON-NLS-1$
					}
				} catch (IOException | IllegalArgumentException e) {
					Log.warning("Skipped the installed package " + dir + ": " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
		return repository;
	}

	/**
	 * @param file
	 *            a plain text file (UTF-8)
	 * @return its lines, trimmed, without blank lines and lines starting with '#'
	 * @throws IOException
	 *             when the file cannot be read
	 */
	public static List<String> readLines(File file) throws IOException {
		if (file == null) {
			throw new FileNotFoundException("no file"); //$NON-NLS-1$
		}
		List<String> lines = new ArrayList<String>();
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.length() > 0 && !line.startsWith("#")) { //$NON-NLS-1$
				lines.add(line);
			}
		}
		return lines;
	}

	private static FirmwareImpl readFirmware(File dir, Properties p) throws IOException {
		IPath location = new Path(dir.getAbsolutePath());
		FirmwareImpl firmware = (FirmwareImpl) WpkgFactory.eINSTANCE.createFirmware();
		firmware.setIdentifier(readIdentifier(p));
		firmware.setChecksum((int) Long.parseLong(required(p, "checksum"), 16)); //$NON-NLS-1$
		firmware.setPluginPathOffset(p.getProperty("pluginPathOffset", "")); //$NON-NLS-1$ //$NON-NLS-2$
		firmware.getAppFlows().addAll(list(p.getProperty("appFlows"))); //$NON-NLS-1$
		for (String book : list(p.getProperty("helpBooks"))) { //$NON-NLS-1$
			firmware.getHtmlDocs().add(resource(PkgFactory.eINSTANCE.createHtmlHelpBook(), book, location));
		}
		String debugTraces = p.getProperty("debugTraces"); //$NON-NLS-1$
		if (debugTraces != null) {
			for (String line : readLines(new File(dir, debugTraces))) {
				String[] cells = line.split(","); //$NON-NLS-1$
				DebugTraceStatusImpl status;
				if ("heap".equals(cells[0].trim())) { //$NON-NLS-1$
					status = (DebugTraceStatusImpl) WpkgFactory.eINSTANCE.createHeapDebugTraceStatus();
				} else if ("tasks".equals(cells[0].trim())) { //$NON-NLS-1$
					status = (DebugTraceStatusImpl) WpkgFactory.eINSTANCE.createTasksDebugTraceStatus();
				} else {
					throw new IOException(debugTraces + ": unknown kind in \"" + line + '"'); //$NON-NLS-1$
				}
				if (cells.length < 3) {
					throw new IOException(debugTraces + ": no level in \"" + line + '"'); //$NON-NLS-1$
				}
				status.setTraceFlow(cells[1].trim());
				for (int i = 2; i < cells.length; i++) {
					status.getTraceLevel().add(Integer.valueOf(cells[i].trim()).toString());
				}
				firmware.getDebugTraceStatus().add(status);
			}
		}
		String exceptions = p.getProperty("exceptions"); //$NON-NLS-1$
		if (exceptions != null) {
			Properties labels = readProperties(new File(dir, exceptions));
			for (String label : labels.stringPropertyNames()) {
				firmware.getExceptionLabels().put(label, labels.getProperty(label));
			}
		}
		for (String key : new TreeSet<String>(p.stringPropertyNames())) {
			if (key.startsWith("memcombo.")) { //$NON-NLS-1$
				List<String> sizes = list(p.getProperty(key));
				if (sizes.size() != 2) {
					throw new IOException(key + ": not <RAM KB>,<flash KB>"); //$NON-NLS-1$
				}
				MemoryComboImpl combo = (MemoryComboImpl) WpkgFactory.eINSTANCE.createMemoryCombo();
				combo.setName(key.substring("memcombo.".length())); //$NON-NLS-1$
				combo.setRamSizeInBytes(Integer.parseInt(sizes.get(0)) * 1024);
				combo.setFlashSizeInBytes(Integer.parseInt(sizes.get(1)) * 1024);
				firmware.getMemoryCombos().add(combo);
			}
		}
		for (String id : list(required(p, "wcpus"))) { //$NON-NLS-1$
			String prefix = "wcpu." + id + '.'; //$NON-NLS-1$
			WirelessCPUConfigImpl config = (WirelessCPUConfigImpl) WpkgFactory.eINSTANCE.createWirelessCPUConfig();
			config.setWcpuId(id);
			config.setLabel(p.getProperty(prefix + "label", id)); //$NON-NLS-1$
			config.setBasebandType(required(p, prefix + "baseband")); //$NON-NLS-1$
			for (int n = 1; p.getProperty(prefix + "update." + n) != null; n++) { //$NON-NLS-1$
				WcpuUpdateImpl update = (WcpuUpdateImpl) WpkgFactory.eINSTANCE.createWcpuUpdate();
				update.setBinary(resource(PkgFactory.eINSTANCE.createPackedResource(),
						p.getProperty(prefix + "update." + n), location)); //$NON-NLS-1$
				update.setLocation(p.getProperty(prefix + "update." + n + ".location", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				config.getUpdates().add(update);
			}
			firmware.getWirelessCPUConfigs().add(config);
		}
		for (String type : list(required(p, "basebands"))) { //$NON-NLS-1$
			String prefix = "baseband." + type + '.'; //$NON-NLS-1$
			BaseBandConfigImpl config = (BaseBandConfigImpl) WpkgFactory.eINSTANCE.createBaseBandConfig();
			config.setType(type);
			config.setDebugFile(resource(PkgFactory.eINSTANCE.createPackedResource(),
					required(p, prefix + "debugFile"), location)); //$NON-NLS-1$
			config.setBootLoaderVersion(required(p, prefix + "bootLoaderVersion")); //$NON-NLS-1$
			config.setBootLoaderPath(resource(PkgFactory.eINSTANCE.createPackedResource(),
					required(p, prefix + "bootLoaderFile"), location)); //$NON-NLS-1$
			String remoteTraces = p.getProperty(prefix + "remoteTraces"); //$NON-NLS-1$
			if (remoteTraces != null) {
				config.setRemoteTracesDatabase(
						resource(WpkgFactory.eINSTANCE.createRemoteTracesDatabase(), remoteTraces, location));
			}
			String symbols = p.getProperty(prefix + "symbols"); //$NON-NLS-1$
			if (symbols != null) {
				config.getMemSymbols().addAll(SymbolsParser.parseSymbols(location.append(symbols)));
			}
			firmware.getBaseBandConfigs().add(config);
		}
		return firmware;
	}

	private static ApplicationImpl readApplication(File dir, Properties p) throws IOException {
		IPath location = new Path(dir.getAbsolutePath());
		ApplicationImpl application = (ApplicationImpl) WpkgFactory.eINSTANCE.createApplication();
		application.setIdentifier(readIdentifier(p));
		for (int n = 1; p.getProperty("binary." + n + ".dwl") != null; n++) { //$NON-NLS-1$ //$NON-NLS-2$
			String prefix = "binary." + n + '.'; //$NON-NLS-1$
			ApplicationBinaryImpl binary = (ApplicationBinaryImpl) WpkgFactory.eINSTANCE.createApplicationBinary();
			binary.setDwlFile(resource(PkgFactory.eINSTANCE.createPackedResource(), p.getProperty(prefix + "dwl"), location)); //$NON-NLS-1$
			binary.setWcpuType(required(p, prefix + "wcpu")); //$NON-NLS-1$
			binary.setFirmwareVersion(p.getProperty(prefix + "firmware")); //$NON-NLS-1$
			binary.setMinRamSizeInBytes(Integer.parseInt(p.getProperty(prefix + "minRam", "0")) * 1024); //$NON-NLS-1$ //$NON-NLS-2$
			application.getBinaries().add(binary);
		}
		return application;
	}

	private static PackageIdentifierImpl readIdentifier(Properties p) throws IOException {
		PackageIdentifierImpl identifier = (PackageIdentifierImpl) WpkgFactory.eINSTANCE.createPackageIdentifier();
		identifier.setName(required(p, "name")); //$NON-NLS-1$
		identifier.setVersion(required(p, "version")); //$NON-NLS-1$
		identifier.setInnerId(required(p, "innerId")); //$NON-NLS-1$
		return identifier;
	}

	private static <T extends PackedResource> T resource(T resource, String internalPath, IPath location) {
		resource.setInternalPath(internalPath);
		((PackedResourceImpl) resource).setPackageLocation(location);
		return resource;
	}

	private static Properties readProperties(File file) throws IOException {
		Properties properties = new Properties();
		try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			properties.load(in);
		}
		return properties;
	}

	private static String required(Properties p, String key) throws IOException {
		String value = p.getProperty(key);
		if (value == null || value.trim().length() == 0) {
			throw new IOException("no " + key); //$NON-NLS-1$
		}
		return value.trim();
	}

	private static List<String> list(String value) {
		List<String> items = new ArrayList<String>();
		if (value != null) {
			for (String item : value.split(",")) { //$NON-NLS-1$
				if (item.trim().length() > 0) {
					items.add(item.trim());
				}
			}
		}
		return items;
	}
}
