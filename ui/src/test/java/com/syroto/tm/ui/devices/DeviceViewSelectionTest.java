package com.syroto.tm.ui.devices;

import static org.junit.Assert.assertEquals;

import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.model.targetmanagement.TargetmanagementFactory;
import com.syroto.tm.testing.OsgiTestRunner;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The Devices view's selection as the workbench reads it: its elements are the selected port.
 */
@RunWith(OsgiTestRunner.class)
public class DeviceViewSelectionTest {

	@Test
	public void theElementsAreTheSelectedPortOnly() {
		// The first argument alone never makes an element: with no selected port the list is empty
		// even though this port is given.
		ComputerPort checked = TargetmanagementFactory.eINSTANCE.createComputerPort();
		// no port selected, as with nothing saved
		assertEquals(Collections.emptyList(), new DeviceViewSelection(checked, null).toList());
		assertEquals(Collections.singletonList(checked), new DeviceViewSelection(checked, checked).toList());
	}
}
