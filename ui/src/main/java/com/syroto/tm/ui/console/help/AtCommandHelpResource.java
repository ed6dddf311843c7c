/*
 * Holds a fixed label and link for one help topic, returning the given URL unchanged as its href.
 */
package com.syroto.tm.ui.console.help;

import org.eclipse.help.IHelpResource;

public class AtCommandHelpResource implements IHelpResource {

	private String fLabel;
	private String fUrl;

	public AtCommandHelpResource(String label, String url) {
		fLabel = label;
		fUrl = url;
	}

	public String getHref() {
		return fUrl;
	}

	public String getLabel() {
		return fLabel;
	}

}
