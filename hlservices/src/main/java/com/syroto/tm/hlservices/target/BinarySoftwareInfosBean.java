package com.syroto.tm.hlservices.target;

import com.syroto.tm.hlservices.target.internal.bundle.BeanCleaner;

/**
 * Holds details of one binary on the target; the string setters normalise input through
 * BeanCleaner, so a blank or whitespace-only value is stored as null.
 */
public class BinarySoftwareInfosBean {
	private String size;
	private String buildDate;
	protected String version;
	private Integer checksum;
	private Integer startAddress;
	/**
	 * @return the size
	 */
	public String getSize() {
		return size;
	}
	/**
	 * @param firmwareSize the size to set
	 */
	public void setSize(String firmwareSize) {
		// A value such as " 256 " is stored as "256", and "   " is stored as null.
		this.size = BeanCleaner.cleanResult(firmwareSize);
	}
	/**
	 * @return the buildDate
	 */
	public String getBuildDate() {
		return buildDate;
	}
	/**
	 * @param buildDate the buildDate to set
	 */
	public void setBuildDate(String buildDate) {
		this.buildDate = BeanCleaner.cleanResult(buildDate);
	}
	/**
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}
	/**
	 * @param version the version to set
	 */
	public void setVersion(String version) {
		this.version = BeanCleaner.cleanResult(version);
	}
	/**
	 * @return the checksum
	 */
	public Integer getChecksum() {
		return checksum;
	}
	/**
	 * @param Checksum the checksum to set
	 */
	public void setChecksum(Integer Checksum) {
		// Checksum and start address are stored exactly as given, with no cleaning, and may be
		// null.
		this.checksum= Checksum;
	}
	/**
	 * @return the startAddress
	 */
	public Integer getStartAddress() {
		return startAddress;
	}
	/**
	 * @param addr the startAddress to set
	 */
	public void setStartAddress(Integer addr) {
		this.startAddress = addr;
	}
	

}
