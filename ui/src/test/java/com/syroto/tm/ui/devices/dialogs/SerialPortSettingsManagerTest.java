/*
 * Checks the static store and get methods of SerialPortSettingsManager one port at a time. Each
 * test uses fresh ports whose names carry a random UUID, so values stored for one port are never
 * read for another. A port never set reads 115200 baud, 8 data bits, no parity, 1 stop bit,
 * hardware flow control, autodetection off and detected baudrates 57600 and 115200. Storing an
 * empty value or an empty array gives these defaults back.
 */
package com.syroto.tm.ui.devices.dialogs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.model.targetmanagement.TargetmanagementFactory;
import com.syroto.tm.model.targetmanagement.TargetmanagementPackage;
import com.syroto.tm.testing.OsgiTestRunner;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The serial settings of a port, as the settings dialog stores them and the open action reads them.
 */
@RunWith(OsgiTestRunner.class)
public class SerialPortSettingsManagerTest {

	/** A port of its own for each test, named like a Linux serial port. */
	private static ComputerPort port() {
		ComputerPort port = TargetmanagementFactory.eINSTANCE.createComputerPort();
		// The name is set through the structural feature and differs on every call, for example
		// "/dev/tty" followed by a new UUID.
		port.eSet(port.eClass().getEStructuralFeature(TargetmanagementPackage.COMPUTER_PORT__NAME), "/dev/tty" + UUID.randomUUID()); //$NON-NLS-1$
		return port;
	}

	@Test
	public void aPortNeverSetHasTheDefaults() {
		ComputerPort port = port();
		// The defaults come back as strings, like the values the settings dialog stores.
		assertEquals("115200", SerialPortSettingsManager.getBaudrate(port)); //$NON-NLS-1$
		assertEquals("8", SerialPortSettingsManager.getDatabit(port)); //$NON-NLS-1$
		assertEquals("none", SerialPortSettingsManager.getParity(port)); //$NON-NLS-1$
		assertEquals("1", SerialPortSettingsManager.getStopbit(port)); //$NON-NLS-1$
		assertEquals("hardware", SerialPortSettingsManager.getFlowcontrol(port)); //$NON-NLS-1$
		assertFalse(SerialPortSettingsManager.isAutodetect(port));
		// The detected baudrates default to two entries, in the order 57600 then 115200.
		assertArrayEquals(new String[] { "57600", "115200" }, SerialPortSettingsManager.getDetectedBaudrate(port)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void storedValuesAreReadBackForThatPortOnly() {
		ComputerPort port = port();
		ComputerPort other = port();
		// Every setting of the first port is changed away from its default so that each getter
		// below proves a stored value.
		SerialPortSettingsManager.storeBaudrate(port, "9600"); //$NON-NLS-1$
		SerialPortSettingsManager.storeDatabit(port, "7"); //$NON-NLS-1$
		SerialPortSettingsManager.storeParity(port, "even"); //$NON-NLS-1$
		SerialPortSettingsManager.storeStopbit(port, "2"); //$NON-NLS-1$
		SerialPortSettingsManager.storeFlowcontrol(port, "none"); //$NON-NLS-1$
		SerialPortSettingsManager.storeAutodetect(port, true);
		// Stored as an Object array, the detected baudrates are read back as a String array with
		// the same order and length.
		SerialPortSettingsManager.storeDetectedBaudrate(port, new Object[] { "9600", "19200", "115200" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		assertEquals("9600", SerialPortSettingsManager.getBaudrate(port)); //$NON-NLS-1$
		assertEquals("7", SerialPortSettingsManager.getDatabit(port)); //$NON-NLS-1$
		assertEquals("even", SerialPortSettingsManager.getParity(port)); //$NON-NLS-1$
		assertEquals("2", SerialPortSettingsManager.getStopbit(port)); //$NON-NLS-1$
		assertEquals("none", SerialPortSettingsManager.getFlowcontrol(port)); //$NON-NLS-1$
		assertTrue(SerialPortSettingsManager.isAutodetect(port));
		assertArrayEquals(new String[] { "9600", "19200", "115200" }, SerialPortSettingsManager.getDetectedBaudrate(port)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		// The second port was never stored to, so it still reads the defaults.
		assertEquals("115200", SerialPortSettingsManager.getBaudrate(other)); //$NON-NLS-1$
		assertFalse(SerialPortSettingsManager.isAutodetect(other));
	}

	@Test
	public void emptyValuesGiveTheDefaultsBack() {
		ComputerPort port = port();
		SerialPortSettingsManager.storeBaudrate(port, "9600"); //$NON-NLS-1$
		// The empty value replaces the stored 9600, and the getter then gives the default 115200
		// instead of keeping 9600.
		SerialPortSettingsManager.storeBaudrate(port, ""); //$NON-NLS-1$
		// An empty array gives the two default baudrates back, as a port never set does.
		SerialPortSettingsManager.storeDetectedBaudrate(port, new Object[0]);

		assertEquals("115200", SerialPortSettingsManager.getBaudrate(port)); //$NON-NLS-1$
		assertArrayEquals(new String[] { "57600", "115200" }, SerialPortSettingsManager.getDetectedBaudrate(port)); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
