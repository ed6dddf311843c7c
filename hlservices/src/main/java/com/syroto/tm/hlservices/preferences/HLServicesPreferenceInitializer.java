package com.syroto.tm.hlservices.preferences;

import com.syroto.tm.hlservices.Activator;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;

/**
 * Default preference values of the HL services
 *  
 */
public class HLServicesPreferenceInitializer extends AbstractPreferenceInitializer
{
	/*** preference node backed by a specific storage (e.g. a configuration file) */
	private static IEclipsePreferences node = null;
	/*** preference node backed by a specific storage (e.g. a configuration file) (but defaults) */
	private static IEclipsePreferences defaultNode = null;
	
	/*** name of the preference for the trace formatter */
	public static final String TRACE__FORMAT__REMPLACEMENT_CHAR_MAP = "TRACE__FORMAT__REMPLACEMENT_CHAR_MAP";

	
	/**
	 * Sets the default preferences of the HL services
	 */
	public void initializeDefaultPreferences()
	{
		Activator.log("HLServicesPreferenceInitializer", IStatus.INFO);
		// Written to the default scope, so a value the user set in the instance scope still takes
		// precedence.
		IEclipsePreferences node = getDefaultPreferenceNode();
		
		// Joined with a double quote, so the stored value reads
		// \n"<LF>"\r"<CR>"%u"%d"%p"0x%x"%P"0X%X; a key or value containing a double quote would
		// break the pairing when split back.
		node.put(TRACE__FORMAT__REMPLACEMENT_CHAR_MAP, StringUtils.join(new String[]{
				// the format list consist of 'key' 'value' pairs so that 
				// each key is replaced by the following value in the format 
				// from the markers
				"\\n","<LF>",   // replace line feed escape with <LF>
				"\\r","<CR>",   // replace carriage return escape with <CR>
				"%u","%d",      // replace %u marker with decimal flag
				"%p","0x%x",    // replace %p marker with low case hex flag
				"%P","0X%X",    // replace %P marker with high case hex flag
				},                
				'"'));          // use the "-char as separator
	}

	/**
	 * Gets the node within the preference framework to which the preferences
	 * of the bundle are bound
	 * 
	 * @return The node within the preference framework to which the
	 *         preferences of the bundle are bound
	 */
	public static IEclipsePreferences getPreferenceNode()
	{
		// Lazily cached in a static field without synchronisation; concurrent first calls may each
		// look the node up.
		if (node == null)
		{
			// The node is named after the bundle's symbolic name, so Activator.getDefault() must
			// already be set by bundle start.
			node = (new InstanceScope()).getNode(Activator.getDefault().getBundle().getSymbolicName());
		}
		return node;
	}

	/**
	 * Gets the node within the preference framework to which the preferences
	 * of the bundle are bound
	 * 
	 * @return The node within the preference framework to which the
	 *         preferences of the bundle are bound
	 */
	public static IEclipsePreferences getDefaultPreferenceNode()
	{
		if (defaultNode == null)
		{
			defaultNode = (new DefaultScope()).getNode(Activator.getDefault().getBundle().getSymbolicName());
		}
		return defaultNode;
	}
}
