package com.syroto.tm.hlservices;

import static com.syroto.tm.testing.TargetStandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syroto.tm.core.services.at.IAtListener;
import com.syroto.tm.core.services.at.IAtService;
import com.syroto.tm.hlservices.target.IHLTargetInfosCallback;
import com.syroto.tm.hlservices.target.IHLTargetService;
import com.syroto.tm.hlservices.target.SoftwareInfosBean;
import com.syroto.tm.testing.OsgiTestRunner;
import com.wavecom.spm.model.wpkg.Firmware;

import java.util.Hashtable;
import java.util.concurrent.CompletableFuture;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.ServiceRegistration;

/**
 * The target service of a port, through the AT service of the core and the target stand-in.
 */
@RunWith(OsgiTestRunner.class)
public class TargetServiceTest {

	private static TestTarget target;

	@BeforeClass
	public static void open() throws Exception {
		target = TestTarget.open();
	}

	@AfterClass
	public static void close() {
		target.close();
	}

	/** The whole chain's result: the bean, then the callback's three other arguments. */
	private static Object[] targetInfos(IHLTargetService service) throws Exception {
		CompletableFuture<Object[]> infos = new CompletableFuture<Object[]>();
		// The first call of the callback completes the future. A second call would be ignored.
		service.getTargetInfos(new IHLTargetInfosCallback() {
			public void targetInfosReceived(SoftwareInfosBean bean, String type, String wcpu, Firmware firmware) {
				infos.complete(new Object[] { bean, type, wcpu, firmware });
			}
		});
		return await(infos);
	}

	@Test
	public void targetInfosFromAti9() throws Exception {
		Object[] infos = targetInfos(target.service(IHLTargetService.class));
		SoftwareInfosBean bean = (SoftwareInfosBean) infos[0];
		assertEquals("SM100G", infos[1]); //$NON-NLS-1$
		assertEquals("SM100", infos[2]); //$NON-NLS-1$
		assertEquals("R1.2a", ((Firmware) infos[3]).getIdentifier().getVersion().toString()); //$NON-NLS-1$
		assertEquals("R1.2a", bean.getFirmwareInfoBean().getVersion()); //$NON-NLS-1$
		// As an int literal, 0x9E3779B9 is negative, so the checksum is compared as a signed
		// 32-bit value.
		assertEquals(Integer.valueOf(0x9E3779B9), bean.getFirmwareInfoBean().getChecksum());
		assertEquals(Integer.valueOf(0x00200000), bean.getFirmwareInfoBean().getStartAddress());
		assertEquals("BL_3_1", bean.getBootloaderInfoBean().getVersion()); //$NON-NLS-1$
		assertEquals("Sample application", bean.getAppInfoBean().getName()); //$NON-NLS-1$
		assertEquals("Syroto", bean.getAppInfoBean().getCompanyName()); //$NON-NLS-1$
		assertEquals("1.0.0", bean.getAppInfoBean().getVersion()); //$NON-NLS-1$
		assertEquals(1, bean.getLocalPortID());
		assertEquals(1024 * 1024, bean.getMaxOatAppFlashSize());
		assertTrue(bean.isAppStarted());
		// no RAM/ROM line: the sizes of the memory combo named by the product type's last letter
		assertEquals(1024 * 1024, bean.getTotalRAMSize());
		assertEquals(4096 * 1024, bean.getTotalFlashSize());
	}

	/**
	 * Registers for another port an AT service that hides the lines of the real target's replies
	 * that the expression matches.
	 */
	private static ServiceRegistration hiding(String port, String lines) throws Exception {
		// Commands and listeners are forwarded to the real port's AT service. Only the replies to
		// sendAtCommand are filtered.
		IAtService at = target.service(IAtService.class);
		IAtService hiding = new IAtService() {
			public void sendAtCommand(String command, IAtListener listener) {
				at.sendAtCommand(command, new IAtListener() {
					public void onATMessage(String value) {
						// The expression is a regular expression. Each match is replaced by
						// nothing, and the line break around it stays.
						listener.onATMessage(value.replaceAll(lines, "")); //$NON-NLS-1$
					}

					public void onError() {
						listener.onError();
					}
				});
			}

			public void addAtListener(IAtListener listener) {
				at.addAtListener(listener);
			}

			public void removeAtListener(IAtListener listener) {
				at.removeAtListener(listener);
			}
		};
		Hashtable<String, Object> properties = new Hashtable<String, Object>();
		// The port property is what ties this AT service to its own target service.
		properties.put("port", port); //$NON-NLS-1$
		return TestTarget.context().registerService(IAtService.class.getName(), hiding, properties);
	}

	@Test
	public void targetInfosFromAti3WhenAti9HasNoFirmwareLine() throws Exception {
		// an AT service of another port that hides the FW line of the real target's ati9 reply
		String port = target.port + "-ati3"; //$NON-NLS-1$
		// This matches from "FW", to the end of that line.
		ServiceRegistration registration = hiding(port, "\"FW\",[^\r\n]*"); //$NON-NLS-1$
		try {
			// The target service for the new port must already be registered when the AT service
			// is, because registered() does not wait.
			Object[] infos = targetInfos(TestTarget.registered(IHLTargetService.class, port));
			SoftwareInfosBean bean = (SoftwareInfosBean) infos[0];
			assertEquals("SM100G", infos[1]); // from at+wssw //$NON-NLS-1$
			assertEquals("SM100", infos[2]); //$NON-NLS-1$
			assertEquals("R1.2a", ((Firmware) infos[3]).getIdentifier().getVersion().toString()); //$NON-NLS-1$
			assertEquals("R1.2a", bean.getFirmwareInfoBean().getVersion()); //$NON-NLS-1$
			// Without the FW line there is no checksum.
			assertNull(bean.getFirmwareInfoBean().getChecksum());
			assertEquals("BL_3_1", bean.getBootloaderInfoBean().getVersion()); // from at+wdwl? //$NON-NLS-1$
			assertEquals("R1.2a", bean.getAppInfoBean().getComponents().get("Open AT OS Package")); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals(1024 * 1024, bean.getTotalRAMSize());
		} finally {
			registration.unregister();
		}
		// Unregistering the AT service removes that port's target service as well.
		assertNull(TestTarget.registered(IHLTargetService.class, port));
	}

	@Test
	public void targetInfosWithoutBootloaderVersion() throws Exception {
		// no FW line in the ati9 reply and no +WDWL line in the at+wdwl? reply
		String port = target.port + "-nowdwl"; //$NON-NLS-1$
		// This is the same as above, plus any +WDWL: line.
		ServiceRegistration registration = hiding(port, "\"FW\",[^\r\n]*|\\+WDWL:[^\r\n]*"); //$NON-NLS-1$
		try {
			SoftwareInfosBean bean = (SoftwareInfosBean) targetInfos(TestTarget.registered(IHLTargetService.class, port))[0];
			// The firmware version must still be found when the bootloader version is missing.
			assertEquals("R1.2a", bean.getFirmwareInfoBean().getVersion()); //$NON-NLS-1$
			assertEquals(1024 * 1024, bean.getTotalRAMSize());
		} finally {
			registration.unregister();
		}
	}

	@Test
	public void imeiSerialNumberTimeAndState() throws Exception {
		IHLTargetService service = target.service(IHLTargetService.class);
		CompletableFuture<String> imei = new CompletableFuture<String>();
		CompletableFuture<String> serialNumber = new CompletableFuture<String>();
		CompletableFuture<String> time = new CompletableFuture<String>();
		CompletableFuture<Boolean> started = new CompletableFuture<Boolean>();
		service.getIMEI(imei::complete);
		service.getSerialNumber(serialNumber::complete);
		service.getTime(time::complete);
		service.getOatState(started::complete);
		// The values are those the target replies with.
		assertEquals("012345678901234", await(imei)); //$NON-NLS-1$
		assertEquals("TM0123456789", await(serialNumber)); //$NON-NLS-1$
		// The time format is two digits each for day, month and year, then a comma and hh:mm:ss.
		assertTrue(await(time), await(time).matches("\\d\\d/\\d\\d/\\d\\d,\\d\\d:\\d\\d:\\d\\d")); //$NON-NLS-1$
		assertTrue(await(started));
	}
}
