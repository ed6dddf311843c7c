/*
 * Stand-in for the helpers of the package manager of another product (outside code that no registry
 * serves): only the members TM calls, computed from the installed packages.
 */
package com.wavecom.spm.model.wpkg.util;

import com.wavecom.spm.model.wpkg.MemorySymbol;
import com.wavecom.spm.model.wpkg.WpkgFactory;
import com.wavecom.spm.model.wpkg.impl.InstalledFolderReader;
import com.wavecom.spm.model.wpkg.impl.MemorySymbolImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.runtime.IPath;

/**
 * Reads a memory-symbols file: one symbol a line,
 * <code>&lt;name&gt;,&lt;address&gt;,&lt;size&gt;,RAM|ROM[,ascii]</code>, the address hex (an
 * optional 0x), the size decimal in bytes, "ascii" for a symbol holding text; blank lines and lines
 * starting with '#' are skipped. Both the firmware packages and the application
 * <code>.symbols</code> files use it.
 */
public final class SymbolsParser {

	private SymbolsParser() {
	}

	/**
	 * @param location
	 *            the file to read
	 * @return its symbols, in file order
	 * @throws IOException
	 *             when the file cannot be read or a line is malformed
	 */
	public static Collection<MemorySymbol> parseSymbols(IPath location) throws IOException {
		Collection<MemorySymbol> symbols = new ArrayList<MemorySymbol>();
		for (String line : InstalledFolderReader.readLines(location.toFile())) {
			String[] cells = line.split(","); //$NON-NLS-1$
			String area = cells.length < 4 ? "" : cells[3].trim(); //$NON-NLS-1$
			if (!area.equalsIgnoreCase("RAM") && !area.equalsIgnoreCase("ROM")) { //$NON-NLS-1$ //$NON-NLS-2$
				throw new IOException(location + ": not <name>,<address>,<size>,RAM|ROM in \"" + line + '"'); //$NON-NLS-1$
			}
			String address = cells[1].trim();
			if (address.startsWith("0x") || address.startsWith("0X")) { //$NON-NLS-1$ //$NON-NLS-2$
				address = address.substring(2);
			}
			try {
				MemorySymbolImpl symbol = (MemorySymbolImpl) WpkgFactory.eINSTANCE.createMemorySymbol();
				symbol.setName(cells[0].trim());
				symbol.setAddress((int) Long.parseLong(address, 16));
				symbol.setSize(Integer.parseInt(cells[2].trim()));
				symbol.setRam(area.equalsIgnoreCase("RAM")); //$NON-NLS-1$
				symbol.setAscii(cells.length > 4 && cells[4].trim().equalsIgnoreCase("ascii")); //$NON-NLS-1$
				symbols.add(symbol);
			} catch (NumberFormatException e) {
				throw new IOException(location + ": bad number in \"" + line + '"', e); //$NON-NLS-1$
			}
		}
		return symbols;
	}
}
