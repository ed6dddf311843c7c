/*
 * Holds the AT command strings that callers write to a device, each ending in a carriage return
 * that closes the command line under standard AT syntax; interface fields are implicitly public
 * static final, so users read them as plain constants.
 */
package com.syroto.tm.hlservices.target;

public interface IATCommands {
	public final static String AT = "at\r";
	
	// Erase Command
	public final static String ERASE_APPLICATION_DATA = "at+wopen=3\r";
	public final static String ERASE_APPLICATION = "at+wopen=4\r";	
	public final static String RETRIEVE_REVISION = "at+cgmr\r";
	public static final String SWITCH_TO_DOWNLOAD =  "at+wdwl\r";
	public final static String RETRIEVE_OSVERSION = "at+wopen=2\r";
	public final static String RETRIEVE_CCID = "at+ccid\r";
	public final static String RETRIEVE_IMSI = "at+cimi\r";
	public final static String RETRIEVE_IMEI  = "at+wimei?\r";
	public final static String RETRIEVE_TIME = "at+cclk?\r";
	public final static String RETRIEVE_SERIAL_NUMBER = "at+wmsn\r";	
	public final static String TEST_SIM_CARD ="at+cpin?\r";
	public final static String RETRIEVE_FIRMWARE = "ati3\r";	
	public final static String INFOS = "ati9\r";	
	public final static String RETRIEVE_BOOTLOADER ="at+wdwl?\r";
	/**
	 * The trailing ? reads the current setting, while =? on the next line asks which values are
	 * supported, per standard AT syntax.
	 */
	public final static String APPLICATION_STATE ="at+wopen?\r";
	public final static String AT_WOPEN_LEVEL = "at+wopen=?\r";
	public final static String AT_WOPEN_7 = "at+wopen=7\r";
	public final static String AT_WOPEN_6 = "at+wopen=6\r";
	/**
	 * Same text as RETRIEVE_OSVERSION, so both names send one identical command.
	 */
	public final static String AT_WOPEN_2 = "at+wopen=2\r";
	public final static String RETRIEVE_WCPU_MEMORYTYPE = "at+wssw\r";
	public final static String AT_WDM_GET_PORT = "at+wdm=2\r";
}
