package com.syroto.tm.hlservices.target;

import com.syroto.tm.hlservices.target.internal.bundle.BeanCleaner;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds details of the Open AT application on the target: besides those of any binary, its name,
 * its company name and its components (name to version). The component map exists from
 * construction, in the order the components were read.
 */
public class AppBinarySoftwareInfosBean extends BinarySoftwareInfosBean {
	private String name;
	private String companyName;
	/**
	 * Insertion order is kept; a repeated name replaces the version but keeps its first position.
	 */
	private Map<String, String> components = new LinkedHashMap<String, String>();

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		// Stored cleaned, so getName returns the BeanCleaner output and not the raw value.
		this.name = BeanCleaner.cleanResult(name);
	}

	/**
	 * @return the company name
	 */
	public String getCompanyName() {
		return companyName;
	}

	/**
	 * @param companyName the company name to set
	 */
	public void setCompanyName(String companyName) {
		this.companyName = BeanCleaner.cleanResult(companyName);
	}

	/**
	 * @return the components, name to version; never null
	 */
	public Map<String, String> getComponents() {
		// The live map is returned; TargetComponent fills it by putting into it directly.
		return components;
	}
}
