/*
 * Queries a connected target over AT commands and hands the parsed results to caller callbacks.
 * getTargetInfos starts a chain in which each listener parses its reply into one per-request
 * InfoCollector and then sends the next command: at+wdm=2, at+wopen=6, at+wopen?, ati9, and, when
 * ati9 yields no FW line, the fallback ati3, at+wssw, at+wopen=2 and at+wdwl?. The chain ends by
 * calling the target-infos callback with the collected bean. IMEI, serial number, clock and Open
 * AT state are single-command queries whose listeners parse reply lines straight into their
 * callbacks. All commands go through the atService field, which setATService and unsetATService
 * manage.
 */
package com.syroto.tm.hlservices.target.internal.bundle;

import com.syroto.tm.core.services.at.IAtListener;
import com.syroto.tm.core.services.at.IAtService;
import com.syroto.tm.hlservices.Activator;
import com.syroto.tm.hlservices.target.IHLIMEICallback;
import com.syroto.tm.hlservices.target.IHLOatStateCallback;
import com.syroto.tm.hlservices.target.IHLSerialNumberCallback;
import com.syroto.tm.hlservices.target.IHLTargetInfosCallback;
import com.syroto.tm.hlservices.target.IHLTargetService;
import com.syroto.tm.hlservices.target.IHLTimeCallback;
import com.syroto.tm.hlservices.target.SoftwareInfosBean;
import com.wavecom.spm.model.wpkg.Firmware;
import com.wavecom.spm.model.wpkg.MemoryCombo;
import com.wavecom.spm.model.wpkg.util.MemoryComboHelper;
import com.wavecom.spm.model.wpkg.util.SPMHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IStatus;

/**
 * Implementation class for TM hlservices' target component.
 */
public class TargetComponent implements IHLTargetService {

	/**
	 * Shared by the at+wopen? step of the info chain and by getOatState. It captures the digits
	 * after "+WOPEN: ". Both callers treat exactly "1" as started, so "+WOPEN: 0" or any other
	 * number reads as not started.
	 */
	private static final String ATWOPENREAD_REGEXP = "\\+WOPEN: ([0-9]+)";

	/**
	 * Collector of <code>SoftwareInfosBean</code> for in-target read-only
	 * operations. Delegates between public interface
	 * {@link IHLTargetService#getTargetInfos(IHLTargetInfosCallback)} and each
	 * corresponding at command in the chain.
	 */
	private class InfoCollector {

		private IHLTargetInfosCallback targetInfosCallback;

		/**
		 * One bean per getTargetInfos call. Every listener in the chain fills part of it, and it
		 * is handed to the callback at the end.
		 */
		private SoftwareInfosBean softwareInfosBean = new SoftwareInfosBean();

		/**
		 * Starts empty and is set only by the ati3 fallback, after BeanCleaner has cleaned the
		 * value.
		 */
		private String wcpuType = "";

		/**
		 * Set only by the at+wssw step. It stays empty when no reply line matched, and
		 * updateMemorySizeFromProductName then skips its lookup.
		 */
		private String internalType = "";

		/**
		 * Stays null unless ati3 yields a firmware version. It is passed to the callback as it is.
		 */
		private Firmware firmware;

		InfoCollector(IHLTargetInfosCallback targetInfosCallback) {
			this.targetInfosCallback = targetInfosCallback;
		}

		SoftwareInfosBean getBean() {
			return softwareInfosBean;
		}

		IHLTargetInfosCallback getCallback() {
			return targetInfosCallback;
		}

		public void setWcpuType(String group) {
			wcpuType = BeanCleaner.cleanResult(group);

		}

		public String getWcpuType() {

			return wcpuType;
		}

		public void setInternalType(String group) {
			internalType = BeanCleaner.cleanResult(group);

		}

		public String getInternalType() {
			return internalType;
		}

		public void setFirmware(Firmware compliantFirmwareFromTargetInfo) {
			firmware = compliantFirmwareFromTargetInfo;

		}

		public Firmware getFirmware() {
			return firmware;
		}

		/**
		 * Used by the ati3 fallback path and on errors. The ati9 success path calls the callback
		 * itself with its own values, so this collector's internalType, wcpuType and firmware are
		 * not used there.
		 */
		public void invokeCallback() {
			getCallback().targetInfosReceived(getBean(), getInternalType(), getWcpuType(), getFirmware());
		}
	}

	/**
	 * First step of the info chain. It reads the local port ID from a "+WDM: n" line, so "+WDM: 3"
	 * sets it to 3. It then moves on to at+wopen=6 even on error, so a target that rejects
	 * at+wdm=2 still yields the remaining data.
	 */
	private class AtWdm2Callback implements IAtListener {
		
		private static final String ATWDM_REGEXP = "\\+WDM: ([0-9]+)";

		private InfoCollector collector;

		public AtWdm2Callback(InfoCollector collector) {
			this.collector = collector;
		}

		public void onATMessage(String value) {
			// A reply can span several lines. Each line is matched separately, and when several
			// match, the last one wins.
			String[] messages = value.split("\r\n");
			for (String message : messages) {
				Pattern pattern = Pattern.compile(ATWDM_REGEXP);
				Matcher matcher = pattern.matcher(message);
				if (matcher.find()) {
					try {
						collector.getBean().setLocalPortID(Integer.parseInt(matcher.group(1)));
					} catch (NumberFormatException e) {
						// A digit run too long for an int ends up here. The port ID keeps its
						// previous value and the chain continues.
						Activator.log(e);
					}
				}
			}
			invokeNextCmd();
		}

		private void invokeNextCmd() {
			atService.sendAtCommand("at+wopen=6\r", new AtWopen6Callback(collector));
		}

		public void onError() {
			invokeNextCmd();
		}
	}

	/**
	 * Second step. It reads two size figures in kilobytes from "+WOPEN: 6,a,b" and stores them in
	 * bytes, then sends at+wopen? whether or not the command succeeded.
	 */
	private class AtWopen6Callback implements IAtListener {
		private static final String ATWOPEN6_REGEXP = "\\+WOPEN: 6,([0-9]+),([0-9]+)";

		private InfoCollector collector;

		public AtWopen6Callback(InfoCollector collector) {
			this.collector = collector;
		}

		public void onATMessage(String value) {
			String[] messages = value.split("\r\n");
			for (String message : messages) {
				Pattern pattern = Pattern.compile(ATWOPEN6_REGEXP);
				Matcher matcher = pattern.matcher(message);
				if (matcher.find()) {
					try {
						// Group 2 feeds the Open AT application flash maximum and group 1 the AD
						// flash maximum. For "+WOPEN: 6,768,1024" that gives 1024*1024 = 1048576
						// and 768*1024 = 786432 bytes. The product is computed in int, so a figure
						// must stay at or below 2097151 kilobytes to avoid wrapping.
						collector.getBean().setMaxOatAppFlashSize(Integer.parseInt(matcher.group(2)) * 1024);
						collector.getBean().setMaxADFlashSize(Integer.parseInt(matcher.group(1)) * 1024);
					} catch (NumberFormatException e) {
						Activator.log(e);
					}
				}
			}
			invokeNextCmd();
		}

		private void invokeNextCmd() {
			AtWopenReadCallback atWopenReadCallback = new AtWopenReadCallback(collector);
			atService.sendAtCommand("at+wopen?\r", atWopenReadCallback);
		}

		public void onError() {
			invokeNextCmd();
		}
	}

	/**
	 * Third step. It records whether the Open AT application runs, then hands over to ati9, also
	 * on error.
	 */
	private class AtWopenReadCallback implements IAtListener {
		private InfoCollector collector;

		public AtWopenReadCallback(InfoCollector collector) {
			this.collector = collector;
		}

		public void onATMessage(String value) {
			String[] messages = value.split("\r\n");
			for (String message : messages) {
				Pattern pattern = Pattern.compile(ATWOPENREAD_REGEXP);
				Matcher matcher = pattern.matcher(message);
				if (matcher.find()) {
					collector.getBean().setAppStarted(matcher.group(1).equals("1"));
				}
			}
			invokeNextCmd();
		}

		/**
		 * ati9 is the main version query, and its listener decides whether the ati3 fallback chain
		 * runs.
		 */
		private void invokeNextCmd() {
			Ati9Callback ati9Callback = new Ati9Callback(collector);
			atService.sendAtCommand("ati9\r", ati9Callback);
		}

		public void onError() {
			invokeNextCmd();
		}

	}

	/**
	 * Parses the result of the AT command "at+wdwl?", to invoke the callback
	 * with data collected so far.
	 */
	private class AtWdwlCallback implements IAtListener {

		/**
		 * Captures the first run of non-space characters after "+WDWL: ", so "+WDWL: abc def"
		 * gives "abc". A later matching line overwrites an earlier one.
		 */
		private static final String ATWDWL_REGEXP = "\\+WDWL:\\s([^ \r\n]+).*";

		private InfoCollector collector;

		/**
		 * Creates a new AT commands callback to collect at+wdwl? results.
		 * 
		 * @param collector
		 *            the in-bean collector to fill during multiple AT cmds.
		 */
		public AtWdwlCallback(InfoCollector collector) {
			this.collector = collector;
		}

		/**
		 * Parses the result of an at commands and invokes callback when parsing
		 * is finished.
		 * 
		 * @param value
		 *            resulting strings from at commands.
		 */
		public void onATMessage(String value) {
			String[] messages = value.split("\r\n");
			String dwlversion = null;
			for (String message : messages) {
				Pattern pattern = Pattern.compile(ATWDWL_REGEXP);
				Matcher matcher = pattern.matcher(message);
				if (matcher.find()) {
					dwlversion = matcher.group(1);
				}
			}
			// Without a +WDWL line the bootloader version stays as ati9 left it, and the callback
			// is still invoked with the data collected so far.
			if (null != dwlversion) {
				collector.getBean().getBootloaderInfoBean().setVersion(dwlversion);
			}
			// Uses the internal type read by at+wssw. It does nothing when either memory size is
			// already nonzero or when at+wssw matched no line.
			updateMemorySizeFromProductName(collector.getBean(), collector.getInternalType());
			collector.invokeCallback();
		}

		public void onError() {

			// An error on the last command still delivers everything the earlier steps gathered.
			collector.invokeCallback();
		}

	}

	/**
	 * Parses the result of the AT command "at+wssw", to retrieve the internal
	 * type, then sends "at+wopen=2".
	 */
	private class AtWsswCallback implements IAtListener {

		private InfoCollector collector;

		/**
		 * Creates a new AT commands callback to collect at+wssw results.
		 * 
		 * @param collector
		 *            the in-bean collector to fill during multiple AT cmds.
		 */
		public AtWsswCallback(InfoCollector collector) {
			this.collector = collector;
		}

		/**
		 * Parses the result of an at commands and sends the next command.
		 * 
		 * @param value
		 *            resulting strings from at commands.
		 */
		public void onATMessage(String value) {
			// The reply is split on \n only, so a line may keep a trailing \r. The '.' in the
			// pattern does not match \r, so the groups stop before it.
			String[] messages = value.split("\n");
			for (String message : messages) {
				// Greedy matching splits at the last '.' that is still followed by text,
				// whitespace and a word. For "AB.CD EF", group 2 is "CD", and for "A.B.C D" it is
				// "C". The last matching line sets the internal type.
				Pattern pattern = Pattern.compile("(.+)\\.(.+)\\s(.+)");
				Matcher matcher = pattern.matcher(message);
				if (matcher.find()) {
					collector.setInternalType(matcher.group(2));
				}
			}
			AtWopen2Callback atWopen2Callback = new AtWopen2Callback(collector);
			atService.sendAtCommand("at+wopen=2\r", atWopen2Callback);
		}

		public void onError() {
			// From ati3 onward, an error ends the chain at once and delivers what was gathered so
			// far.
			collector.invokeCallback();
		}

	}

	/**
	 * Parses the result of the AT command "at+wopen=2", to retrieve the open
	 * at package name, then sends "at+wdwl?".
	 */
	private class AtWopen2Callback implements IAtListener {

		private InfoCollector collector;

		/**
		 * Creates a new AT commands callback to collect at+wopen=2 results.
		 * 
		 * @param collector
		 *            the in-bean collector to fill during multiple AT cmds.
		 */
		public AtWopen2Callback(InfoCollector collector) {
			this.collector = collector;
		}

		/**
		 * Parses the result of an at commands and sends the next command.
		 * 
		 * @param value
		 *            resulting strings from at commands.
		 */
		public void onATMessage(String value) {
			String[] messages = value.split("\n");
			for (String message : messages) {
				// Keeps the text after "AT " inside the second quoted field. For example, +WOPEN:
				// 2,"AT v1","AT v2" stores v2 under the "Open AT OS Package" component. The first
				// quoted field is matched but not used.
				Pattern pattern = Pattern.compile("\\+WOPEN: 2,\"AT[ ]+(.*)\",\"AT[ ]+(.*)\"");
				Matcher matcher = pattern.matcher(message);
				if (matcher.find()) {
					// Makes sure an app info bean exists before its component map is written.
					collector.getBean().createAppInfoBean();
					collector.getBean().getAppInfoBean().getComponents().put("Open AT OS Package", matcher.group(2));
				}
			}
			AtWdwlCallback atWdwlCallback = new AtWdwlCallback(collector);
			atService.sendAtCommand("at+wdwl?\r", atWdwlCallback);
		}

		public void onError() {
			collector.invokeCallback();
		}

	}

	/**
	 * Parses the result of the AT command "ati3", to retrieve the firmware
	 * version, then sends "at+wssw".
	 */
	private class Ati3Callback implements IAtListener {

		/**
		 * Expects text, a '.', text, then three whitespace-separated fields, with the last two
		 * joined by a space as the build date. For "A.B 123 D1 T1" the version is A, the wcpu type
		 * B, the size 123 and the build date "D1 T1".
		 */
		private static final String ATI3_FW_REGEXP = "(.+)\\.(.+)\\s(.+)\\s(.+)\\s(.+)";

		private InfoCollector collector;

		/**
		 * Creates a new AT commands callback to collect ati3 results.
		 * 
		 * @param collector
		 *            the in-bean collector to fill during multiple AT cmds.
		 */
		public Ati3Callback(InfoCollector collector) {
			this.collector = collector;
		}

		/**
		 * Parses the result of an at commands and sends the next command.
		 * 
		 * @param value
		 *            resulting strings from at commands.
		 */
		public void onATMessage(String value) {
			String[] messages = value.split("\n");
			for (String message : messages) {
				Pattern pattern = Pattern.compile(ATI3_FW_REGEXP);
				Matcher matcher = pattern.matcher(message);
				if (matcher.find()) {
					collector.getBean().getFirmwareInfoBean().setVersion(matcher.group(1));
					collector.setWcpuType(matcher.group(2));
					collector.getBean().getFirmwareInfoBean().setSize(matcher.group(3));
					collector.getBean().getFirmwareInfoBean().setBuildDate(matcher.group(4) + " " + matcher.group(5));
				}
			}
			// Looks up a matching firmware only when a version was recorded. ati3 gives no
			// checksum, so the lookup runs without one and the firmware may stay null.
			if (null != collector.getBean().getFirmwareInfoBean().getVersion()) {
				collector.setFirmware(SPMHelper
						.getCompliantFirmwareFromTargetInfo(collector.getBean().getFirmwareInfoBean().getVersion(),
								null));
			}
			AtWsswCallback atWsswCallback = new AtWsswCallback(collector);
			atService.sendAtCommand("at+wssw\r", atWsswCallback);
		}

		public void onError() {
			collector.invokeCallback();
		}

	}

	/**
	 * Parses the result of the AT command "ati9", to retrieve versions
	 * informations, and invokes the callback with data collected, or falls
	 * back to "ati3".
	 */
	private class Ati9Callback implements IAtListener {

		/**
		 * Matches the "FW" line. Group 2 becomes the product type, group 3 the firmware version,
		 * group 4 the fallback wcpu type, group 6 the size and group 7 the build date. Groups 8
		 * and 9 are the hex checksum and the hex start address.
		 */
		private static final String ATI9_FW_REGEXP = "\"FW\",\"(.+)\\.(.+)\",\"(.+)\\.(.+)\",(.+),(\\d+),\"(\\d+\\s\\d\\d\\:\\d\\d)\",\"([a-fA-F_0-9]+)\",\"([a-fA-F_0-9]+)\"";

		/**
		 * For the "DWL" line, only the leading word characters of the first field are kept as the
		 * bootloader version. Groups 4 to 7 give the size, build date, hex checksum and hex start
		 * address.
		 */
		private static final String ATI9_DWL_REGEXP = "\"DWL\",\"([a-zA-Z_0-9]+).*\",(.*),(.*),(.*),\"(.*)\",\"(.*)\",\"(.*)\"";

		/**
		 * For the "OAT" line, groups 1 to 7 give the application's version, name, company, size,
		 * build date, hex checksum and hex start address.
		 */
		private static final String ATI9_OAT_REGEXP = "\"OAT\",\"(.*)\",\"(.*)\",\"(.*)\",(.*),\"(.*)\",\"(.*)\",\"(.*)\"";

		private static final String ATI9_DWLNAME_REGEXP = "\\\"DWLNAME\\\",\\\"(.*)\\\"";
		
		private static final String ATI9_RAMSIZE_REGEXP = "\\\"RAM\\\",\\\"(.*)\\\"";
		
		private static final String ATI9_FLASHSIZE_REGEXP = "\\\"ROM\\\",\\\"(.*)\\\"";

		/**
		 * A line of the form -"key","value" becomes an entry in the application's component map.
		 */
		private static final String ATI9_COMPONENT_REGEXP = "-\"(.*)\",\"(.*)\"";

		private Pattern firmwarePattern;

		private Pattern patternDwl;

		private Pattern patternOAT;

		private InfoCollector collector;

		private Pattern patternDWLNAME;
		
		private Pattern patternRAMSIZE;
		
		private Pattern patternFLASHSIZE;

		private Pattern patternComponent;

		/**
		 * Creates a new AT commands callback to collect ati9 results.
		 * 
		 * @param collector
		 *            the in-bean collector to fill during multiple AT cmds.
		 */
		public Ati9Callback(InfoCollector collector) {
			this.collector = collector;
			// Each pattern is compiled once per listener, because every reply line is tried
			// against several of them.
			this.firmwarePattern = Pattern.compile(ATI9_FW_REGEXP);
			this.patternDwl = Pattern.compile(ATI9_DWL_REGEXP);
			this.patternOAT = Pattern.compile(ATI9_OAT_REGEXP);
			this.patternDWLNAME = Pattern.compile(ATI9_DWLNAME_REGEXP);
			this.patternRAMSIZE = Pattern.compile(ATI9_RAMSIZE_REGEXP);
			this.patternFLASHSIZE = Pattern.compile(ATI9_FLASHSIZE_REGEXP);
			this.patternComponent = Pattern.compile(ATI9_COMPONENT_REGEXP);
		}

		/**
		 * Parses the result of an at commands and invokes callback when parsing
		 * is finished.
		 * 
		 * @param value
		 *            resulting strings from at commands.
		 */
		public void onATMessage(String value) {
			// The local product and wcpu types feed only the direct callback below and are never
			// stored in the collector.
			boolean firmwareFound = false;
			String productType = null;
			String wcpuType = null;
			String[] lines = value.split("\r\n");
			for (String message : lines) {
				// Blank lines are skipped. Every other line is tried against the patterns in
				// order, and the first match decides what it fills.
				if (message.trim().length() > 0) {
					Matcher firmwareMatcher = firmwarePattern.matcher(message);
					// Only the first FW line is used. Later FW lines fall through to the other
					// patterns.
					if (!firmwareFound && firmwareMatcher.find()) {
						collector.getBean().getFirmwareInfoBean().setVersion(firmwareMatcher.group(3));
						// The value is parsed as a long and narrowed to int so that a full 32-bit
						// hex value fits: "FFFFFFFF" parses to 4294967295 and becomes -1. With
						// more than eight hex digits the high bits are lost.
						int firmwareChecksum = (int) Long.parseLong(firmwareMatcher.group(8), 16);
						collector.getBean().getFirmwareInfoBean().setChecksum(new Integer(firmwareChecksum));
						collector.getBean().getFirmwareInfoBean().setSize(firmwareMatcher.group(6));
						collector.getBean().getFirmwareInfoBean().setBuildDate(firmwareMatcher.group(7));
						productType = firmwareMatcher.group(2);
						int startAddr = (int) Long.parseLong(firmwareMatcher.group(9), 16);
						collector.getBean().getFirmwareInfoBean().setStartAddress(startAddr);
						// Fills RAM and flash sizes from the product type's last letter unless one
						// of them is already known. So RAM or ROM lines read before the FW line
						// take precedence, and ones read after it overwrite the result.
						updateMemorySizeFromProductName(collector.getBean(), productType);
						// A DWLNAME line seen earlier keeps its value over group 4, and one seen
						// later overwrites group 4, so DWLNAME always takes precedence.
						if (null == wcpuType) {
							wcpuType = firmwareMatcher.group(4);
						}
						firmwareFound = true;
					} else {
						Matcher matcher = patternDwl.matcher(message);
						if (matcher.find()) {
							collector.getBean().getBootloaderInfoBean().setVersion(matcher.group(1).trim());
							int dwlChecksum = (int) Long.parseLong(matcher.group(6).trim(), 16);
							collector.getBean().getBootloaderInfoBean().setChecksum(dwlChecksum);
							collector.getBean().getBootloaderInfoBean().setBuildDate(matcher.group(5));
							int startAddr = (int) Long.parseLong(matcher.group(7), 16);
							collector.getBean().getBootloaderInfoBean().setStartAddress(startAddr);
							collector.getBean().getBootloaderInfoBean().setSize(matcher.group(4));
						} else {
							matcher = patternOAT.matcher(message);
							if (matcher.find()) {
								collector.getBean().createAppInfoBean();
								collector.getBean().getAppInfoBean().setVersion(matcher.group(1));
								collector.getBean().getAppInfoBean().setName(matcher.group(2));
								collector.getBean().getAppInfoBean().setCompanyName(matcher.group(3));
								int oatChecksum = (int) Long.parseLong(matcher.group(6), 16);
								collector.getBean().getAppInfoBean().setChecksum(oatChecksum);
								collector.getBean().getAppInfoBean().setBuildDate(matcher.group(5));
								int startAddr = (int) Long.parseLong(matcher.group(7), 16);
								collector.getBean().getAppInfoBean().setStartAddress(startAddr);
								collector.getBean().getAppInfoBean().setSize(matcher.group(4));
							} else {
								matcher = patternDWLNAME.matcher(message);
								if (matcher.find()){
									wcpuType = matcher.group(1);
								}
								else {
									matcher = patternRAMSIZE.matcher(message);
									if (matcher.find()){
										String tmp = matcher.group(1);
										try {
											// The hex text must fit in a signed int. If it does
											// not, the exception is logged and the size is left
											// unchanged.
											int size = Integer.parseInt(tmp, 16);
											collector.getBean().setTotalRAMSize(size);
										} catch (NumberFormatException e) {
											Activator.log(e);
										}
									}
									else {
										matcher = patternFLASHSIZE.matcher(message);
										if (matcher.find()){
											String tmp = matcher.group(1);
											try {
												int size = Integer.parseInt(tmp, 16);
												collector.getBean().setTotalFlashSize(size);
											} catch (NumberFormatException e) {
												Activator.log(e);
											}
										}
										else {
											matcher = patternComponent.matcher(message);
											if (matcher.find()){
												collector.getBean().createAppInfoBean();
												collector.getBean().getAppInfoBean().getComponents().put(matcher.group(1), matcher.group(2));
											}
										}
									}
								}
							}
						}
					}
				}
			}
			String firmwareId = collector.getBean().getFirmwareInfoBean().getVersion();
			Integer checksum = collector.getBean().getFirmwareInfoBean().getChecksum();
			// productType is set only when a FW line matched, and that same match sets the version
			// and checksum. So a matched FW line ends the chain here, and any other reply falls
			// back to ati3.
			if (productType != null && firmwareId != null && checksum != null) {
				// search firmware based on id and checksum
				Firmware fw = SPMHelper.getCompliantFirmwareFromTargetInfo(firmwareId, checksum.intValue(), null);
				// Skips collector.invokeCallback and the ati3 through at+wdwl? steps. The product
				// type goes in the slot where the fallback passes the internal type.
				collector.getCallback().targetInfosReceived(collector.getBean(), productType, wcpuType, fw);
				return;
			}
			Ati3Callback ati3callback = new Ati3Callback(collector);
			atService.sendAtCommand("ati3\r", ati3callback);
		}

		public void onError() {
			// An ati9 error does not end the chain. ati3 starts the fallback with whatever the
			// earlier steps gathered.
			Ati3Callback ati3callback = new Ati3Callback(collector);
			atService.sendAtCommand("ati3\r", ati3callback);
		}

	}

	/**
	 * Null until setATService is called, so that call must come before any query that sends
	 * through it.
	 */
	private IAtService atService = null;

	public void setATService(IAtService atService) {
		this.atService = atService;
	}

	/**
	 * Fills RAM and flash sizes from the memory combo named by the last letter
	 * of the product type, when neither size is known yet.
	 */
	public void updateMemorySizeFromProductName(SoftwareInfosBean softwareInfos, String productType) {
		// Both sizes must still be zero. A product type "ABC" looks up the combo named "C", and
		// when no combo is found, both sizes stay at zero.
		if (softwareInfos.getTotalRAMSize() == 0 && softwareInfos.getTotalFlashSize() == 0
				&& productType.length() > 0) {
			String lastLetter = productType.substring(productType.length() - 1);
			MemoryCombo detectedCombo = MemoryComboHelper.getComboFromName(lastLetter);
			if (detectedCombo != null) {
				softwareInfos.setTotalRAMSize(detectedCombo.getRamSizeInBytes());
				softwareInfos.setTotalFlashSize(detectedCombo.getFlashSizeInBytes());
			}
		}
	}

	public void unsetATService(IAtService atService) {
		// Clears the field only when the given service is the one held, so releasing a different
		// instance leaves the current one in place.
		if (this.atService == atService) {
			this.atService = null;
		}
	}

	@Override
	public void getTargetInfos(IHLTargetInfosCallback infosCallback) {
		// A new collector per call keeps the beans of overlapping requests apart.
		AtWdm2Callback wdm2Callback = new AtWdm2Callback(new InfoCollector(infosCallback));
		atService.sendAtCommand("at+wdm=2\r", wdm2Callback);
	}

	/**
	 * Calls the IMEI callback once for each "+WIMEI: digits" line, passing the digits. If no line
	 * matches or the command fails, the callback is never called.
	 */
	private class AtWimeiCallback implements IAtListener {

		private IHLIMEICallback imeiCallback;

		public AtWimeiCallback(IHLIMEICallback callback) {
			imeiCallback = callback;
		}

		public void onATMessage(String value) {
			String[] messages = value.split("\r\n");
			for (String message : messages) {
				if (message.trim().length() > 0) {
					Pattern pattern = Pattern.compile("\\+WIMEI:\\s(\\d+)");
					Matcher matcher = pattern.matcher(message);
					if (matcher.find()) {
						imeiCallback.imeiReceived(matcher.group(1));
					}
				}
			}
		}

		public void onError() {
		}

	}

	@Override
	public void getIMEI(IHLIMEICallback callback) {
		AtWimeiCallback imeiCallback = new AtWimeiCallback(callback);
		atService.sendAtCommand("at+wimei?\r", imeiCallback);
	}

	@Override
	public void getSerialNumber(final IHLSerialNumberCallback callback) {
		// An error reports null to the callback and writes a log entry. Otherwise the callback
		// receives the last whitespace-separated word of every nonblank line that has one, so "SN
		// 123" gives "123" and a reply may trigger it several times or not at all.
		atService.sendAtCommand("at+wmsn\r", new IAtListener() {

			public void onError() {
				callback.serialNumberReceived(null);
				Activator.log("Error in requesting serial number", IStatus.ERROR);
			}

			public void onATMessage(String value) {
				String[] messages = value.split("\r\n");
				for (String message : messages) {
					if (message.trim().length() > 0) {
						Pattern pattern = Pattern.compile(".+\\s(.+)");
						Matcher matcher = pattern.matcher(message);
						if (matcher.find()) {
							callback.serialNumberReceived(matcher.group(1));
						}
					}
				}
			}
		});
	}

	@Override
	public void getTime(final IHLTimeCallback timeCallback) {
		// Passes the text between the quotes of a +CCLK: "..." line to the callback unchanged. An
		// error yields null and a log entry.
		atService.sendAtCommand("at+cclk?\r", new IAtListener() {

			public void onATMessage(String value) {
				String[] messages = value.split("\n");
				for (String message : messages) {
					Pattern pattern = Pattern.compile("\\+CCLK:\\s\"(.*)\"");
					Matcher matcher = pattern.matcher(message);
					if (matcher.find()) {
						timeCallback.timeReceived(matcher.group(1));
					}
				}
			}

			public void onError() {
				timeCallback.timeReceived(null);
				Activator.log("Error in requesting time", IStatus.ERROR);
			}
		});
	}

	@Override
	public void getOatState(final IHLOatStateCallback stateCallback) {
		// Reports true only for "+WOPEN: 1". An error reports false, the same as a stopped
		// application, and also writes a log entry.
		atService.sendAtCommand("at+wopen?\r", new IAtListener() {

			public void onATMessage(String value) {
				String[] messages = value.split("\n");
				for (String message : messages) {
					Pattern pattern = Pattern.compile(ATWOPENREAD_REGEXP);
					Matcher matcher = pattern.matcher(message);
					if (matcher.find()) {
						stateCallback.stateReceived(matcher.group(1).equals("1"));
					}
				}
			}

			public void onError() {
				stateCallback.stateReceived(false);
				Activator.log("Error in requesting Open AT Application state", IStatus.ERROR);
			}
		});
	}

}
