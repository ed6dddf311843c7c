/*
 * Keeps the per-port serial settings in the plug-in's preference store, each under a key made of
 * the port name plus a fixed suffix. The string getters fall back to a built-in default when the
 * key holds nothing, and isAutodetect falls back to false. The list of detected baud rates is
 * flattened into one semicolon-separated string. All members are static and the class cannot be
 * instantiated.
 */
package com.syroto.tm.ui.devices.dialogs;

import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.ui.Activator;

import org.apache.commons.lang.StringUtils;

/**
 * This class handles all settings of a RS232 serial port
 * 
 */
public class SerialPortSettingsManager {

	private static final String FLOWCONTROL_SUFFIX = ".flowcontrol";
	private static final String PARITY_SUFFIX = ".parity";
	private static final String STOPBIT_SUFFIX = ".stopbit";
	private static final String DATABIT_SUFFIX = ".databit";
	private static final String BAUDRATE_SUFFIX = ".baudrate";
	private static final String AUTODETECT_SUFFIX = ".autodetect";
	private static final String DETECTED_BAUDRATE_SUFFIX = ".detectedBaudrate";

	/**
	 * Joins the detected rates into one value, e.g. {"57600", "115200"} becomes "57600;115200".
	 */
	private static final char DETECTED_BAUDRATE_SEPARATOR = ';';

	/**
	 * the private constructor assures that this manager is NOT instantiable.
	 */
	private SerialPortSettingsManager() {
	}

	public static void storeAutodetect(ComputerPort port, boolean autodetect) {
		storeBoolean(port, AUTODETECT_SUFFIX, autodetect);
	}

	public static boolean isAutodetect(ComputerPort port) {
		return getBoolean(port, AUTODETECT_SUFFIX);
	}

	public static void storeDetectedBaudrate(ComputerPort port, Object[] baudrates) {
		// An empty array joins to an empty string, which getDetectedBaudrate reads back as the
		// default pair 57600 and 115200.
		final String serializedBr = StringUtils.join(baudrates, DETECTED_BAUDRATE_SEPARATOR);
		storeValue(port, DETECTED_BAUDRATE_SUFFIX, serializedBr);
	}

	public static String[] getDetectedBaudrate(ComputerPort port) {
		final String serializedBr = getValue(port, DETECTED_BAUDRATE_SUFFIX,"57600"+DETECTED_BAUDRATE_SEPARATOR+"115200");
		// split treats adjacent separators as one and skips empty tokens, so "9600;;19200" gives
		// two entries.
		return StringUtils.split(serializedBr, DETECTED_BAUDRATE_SEPARATOR);
	}

	public static void storeBaudrate(ComputerPort port, String baudrate) {
		storeValue(port, BAUDRATE_SUFFIX, baudrate);
	}

	public static String getBaudrate(ComputerPort port) {
		return getValue(port,BAUDRATE_SUFFIX,"115200");
	}

	public static void storeDatabit(ComputerPort port, String databit) {
		storeValue(port, DATABIT_SUFFIX, databit);
	}

	public static String getDatabit(ComputerPort port) {
		return getValue(port,DATABIT_SUFFIX,"8");
	}

	public static void storeStopbit(ComputerPort port, String stopbit) {
		storeValue(port, STOPBIT_SUFFIX, stopbit);
	}

	public static String getStopbit(ComputerPort port) {
		return getValue(port,STOPBIT_SUFFIX,"1");
	}

	public static void storeParity(ComputerPort port, String parity) {
		storeValue(port, PARITY_SUFFIX, parity);
	}

	public static String getParity(ComputerPort port) {
		return getValue(port,PARITY_SUFFIX,"none");
	}

	public static void storeFlowcontrol(ComputerPort port, String fc) {
		storeValue(port, FLOWCONTROL_SUFFIX, fc);
	}

	public static String getFlowcontrol(ComputerPort port) {
		return getValue(port,FLOWCONTROL_SUFFIX,"hardware");
	}

	private  static void  storeValue (ComputerPort port, String suffix,String value) {
		// The key is the port name plus the suffix, e.g. port COM3 with BAUDRATE_SUFFIX gives
		// "COM3.baudrate"; String.valueOf turns a null name into the text "null" instead of
		// throwing.
		Activator.getDefault().getPreferenceStore().setValue(new StringBuilder(String.valueOf(port.getName())).append(suffix).toString(), value);
	}

	// CHECKSTYLE:OFF empty style :
	private  static String  getValue(ComputerPort port,String suffix,String defaultValue) {
		 String value =  Activator.getDefault().getPreferenceStore().getString(new StringBuilder(String.valueOf(port.getName())).append(suffix).toString());
		 // The preference store returns an empty string for an unset key, so an unset key and a
		 // stored empty string both yield defaultValue.
		 if (value.isEmpty()){
			 value = defaultValue;
		 }
		return value;
	}
	//CHECKSTYLE:ON
	
	private  static void  storeBoolean (ComputerPort port, String suffix,boolean value) {
		Activator.getDefault().getPreferenceStore().setValue(new StringBuilder(String.valueOf(port.getName())).append(suffix).toString(), value);
	}

	private  static boolean  getBoolean(ComputerPort port,String suffix) {
		 // An unset key reads as false, the preference store's default for booleans.
		 return Activator.getDefault().getPreferenceStore().getBoolean(new StringBuilder(String.valueOf(port.getName())).append(suffix).toString());
	}

}
