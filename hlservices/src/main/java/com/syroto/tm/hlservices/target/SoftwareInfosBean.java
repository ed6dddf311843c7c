/*
 * Gathers software details read from a device: bootloader and firmware details each live in a
 * BinarySoftwareInfosBean built with this object, while the application bean exists only after
 * createAppInfoBean runs. Sizes, port ID and the started flag are plain fields that stay 0 or
 * false until set.
 */
package com.syroto.tm.hlservices.target;

public class SoftwareInfosBean {

	private BinarySoftwareInfosBean dwlBean = new BinarySoftwareInfosBean();
	private BinarySoftwareInfosBean fwBean = new BinarySoftwareInfosBean();
	/**
	 * Stays null until createAppInfoBean is called, so getAppInfoBean callers must check for null.
	 */
	private AppBinarySoftwareInfosBean appBean = null;
	private int totalRAMSize ;
	private int totalFlashSize ;
	private int maxOatAppFlashSize ;
	private int maxADFlashSize ;
	private boolean appStarted = false;
	private int localPortID;

	/**
	 * Returns the held bean itself, so setters called on it change this object's data.
	 */
	public BinarySoftwareInfosBean getBootloaderInfoBean() {
		return dwlBean;
	}

	public BinarySoftwareInfosBean getFirmwareInfoBean() {
		return fwBean;
	}

	public AppBinarySoftwareInfosBean getAppInfoBean() {
		return appBean;
	}
	
	public void createAppInfoBean(){
		// Repeated calls keep the first bean and its values instead of replacing them.
		if(appBean == null ){
			appBean = new AppBinarySoftwareInfosBean();
		}
	}

	public int getTotalRAMSize() {
		return totalRAMSize;
	}

	public void setTotalRAMSize(int totalRAMSize) {
		this.totalRAMSize = totalRAMSize;
	}

	public int getTotalFlashSize() {
		return totalFlashSize;
	}

	public void setTotalFlashSize(int totalFlashSize) {
		this.totalFlashSize = totalFlashSize;
	}

	public int getMaxOatAppFlashSize() {
		return maxOatAppFlashSize;
	}

	public void setMaxOatAppFlashSize(int maxOatAppFlashSize) {
		this.maxOatAppFlashSize = maxOatAppFlashSize;
	}

	public int getMaxADFlashSize() {
		return maxADFlashSize;
	}

	public void setMaxADFlashSize(int maxADFlashSize) {
		this.maxADFlashSize = maxADFlashSize;
	}

	public int getLocalPortID() {
		return localPortID;
	}

	public void setLocalPortID(int localPortID) {
		this.localPortID = localPortID;
	}
	
	public boolean isAppStarted() {
		return appStarted;
	}

	public void setAppStarted(boolean appStarted) {
		this.appStarted = appStarted;
		
	}
}
