package com.syroto.tm.ui.console.help;

import com.syroto.tm.model.listeners.MonitoredFeature;
import com.syroto.tm.model.listeners.MonitoredFeatures;
import com.syroto.tm.model.listeners.StatusListener;
import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.model.targetmanagement.PortState;
import com.syroto.tm.model.targetmanagement.TargetmanagementPackage;
import com.syroto.tm.ui.Activator;
import com.wavecom.spm.core.pkg.HtmlHelpBook;
import com.wavecom.spm.model.wpkg.Firmware;
import com.wavecom.spm.model.wpkg.WpkgPackage;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.help.IHelpResource;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Maps AT command keywords to help pages read from the helpbooks of the firmware used by a port,
 * and reloads them when that firmware changes.
 */
public class HtmlDocFinder {

	private static final String[] SHORT_COMMAND_LIST = { "ATI", "ATA", //$NON-NLS-1$ //$NON-NLS-2$
			"ATH", "ATE", "ATD" }; //$NON-NLS-1$ //$NON-NLS-2$
	public final static String HELPBOOK_FILENAME = "helpbook.xml"; //$NON-NLS-1$

	private ComputerPort port;
	/**
	 * Keyed by keyword, so a later helpbook that repeats a keyword replaces the earlier entry.
	 */
	private Map<String, IHelpResource> htmlPages = new HashMap<String, IHelpResource>(
			200, 20.0F);
	private StatusListener connectionModelListener;

	public HtmlDocFinder(ComputerPort port) {
		this.port = port;
		parseAvailableHelp();
		registerToTargetChange();
	}

	private void registerToTargetChange() {
		// Registers as a listener at construction, so dispose() must be called to stop listening.
		connectionModelListener = new StatusListener(port) {
			@Override
			public void statusChanged(ComputerPort changedPort) {
				// Reload the help when the port is opened with a target
				if (changedPort.getState() == PortState.OPENED
						&& changedPort.getTarget() != null) {
					// Parse the current firmware
					parseAvailableHelp();
					changedPort.getTarget().getUsedFirmware();
				}
			}

			@Override
			public MonitoredFeatures getMonitoredFeatures() {
				MonitoredFeatures monitoredFeatures = new MonitoredFeatures();
				monitoredFeatures
						.addFeature(new MonitoredFeature(
								new EStructuralFeature[] { WpkgPackage.Literals.CORE_TARGET_PLATFORM__USED_FIRMWARE }));
				// The firmware is known before the port is OPENED, so the opening is watched too
				monitoredFeatures.addFeature(new MonitoredFeature(TargetmanagementPackage.Literals.COMPUTER_PORT__STATE));
				return monitoredFeatures;
			}
		};

		connectionModelListener.startListening();
	}

	private void parseAvailableHelp() {

		// With no target or firmware the previous pages are kept; the map is cleared only when a
		// new firmware is available.
		if (port.getTarget() == null
				|| port.getTarget().getUsedFirmware() == null) {
			return;
		}

		htmlPages.clear();
		Firmware fw = port.getTarget().getUsedFirmware();
		Collection<HtmlHelpBook> bookList = fw.getHtmlDocs();
		for (HtmlHelpBook helpBook : bookList) {
			// Relative path is innerId/pluginPathOffset/internalPath and is used as a regex prefix
			// when matching topic hrefs.
			loadHelpbook(helpBook.getAbsolutePath().toString(), fw
					.getIdentifier().getInnerId()
					+ "/" + fw.getPluginPathOffset() + "/" + //$NON-NLS-1$ //$NON-NLS-2$
					helpBook.getInternalPath());
		}
	}

	private void loadHelpbook(String docAbsolutePath, String docRelativePath) {

		try {
			Document helpbook;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
			helpbook = factory
					.newDocumentBuilder()
					.parse(docAbsolutePath + "/" + HELPBOOK_FILENAME); //$NON-NLS-1$
			// Assumes the topic group is the second child of the root element; the first child is
			// usually whitespace text.
			Node topicGroupNode = helpbook.getChildNodes().item(0)
					.getChildNodes().item(1);
			NodeList topicNodes = topicGroupNode.getChildNodes();
			NodeListAdapter topicNodesAdapter = new NodeListAdapter(topicNodes);
			for (Node topicNode : topicNodesAdapter) {
				// Text nodes have no attributes and are skipped; a topic element without keyword
				// or link throws NullPointerException.
				if (topicNode != null && topicNode.getAttributes() != null) {
					String keyword = topicNode.getAttributes()
							.getNamedItem("keyword").getNodeValue(); //$NON-NLS-1$
					String href = topicNode.getChildNodes().item(1)
							.getAttributes().getNamedItem("href") //$NON-NLS-1$
							.getNodeValue();
					// Group 1 is the page path after the firmware prefix and group 2 is the
					// anchor, so an href without '#' does not match. The help href keeps the
					// prefix: /innerId/pluginPathOffset/internalPath/page#anchor.
					Pattern pattern = Pattern.compile(docRelativePath
							+ "([^?]*)(#.*)"); //$NON-NLS-1$
					Matcher matcher = pattern.matcher(href);
					if (matcher.find()) {
						createLocalUrl(docRelativePath, keyword, "/" + docRelativePath + matcher.group(1), matcher.group(2)); //$NON-NLS-1$
					} else {
						// Fall back to any HTML file reference with an anchor
						pattern = Pattern
								.compile("([^?]+\\.html)(#.*)"); //$NON-NLS-1$
						matcher = pattern.matcher(href);
						if (matcher.find()) {
							createLocalUrl(docRelativePath, keyword, matcher.group(1), matcher.group(2));
						}
					}
				}
			}

		} catch (SAXException e) {
			// A helpbook that fails to parse is logged and skipped, and loading goes on with the
			// next book.
			Activator.log(e);
		} catch (IOException e) {
			Activator.log(e);
		} catch (ParserConfigurationException e) {
			Activator.log(e);
		}

	}

	private void createLocalUrl(String docFolderPath, String keyword,
			String targetUrl, String anchor) throws IOException {

		if (keyword == null || targetUrl == null) {
			return;
		}

		htmlPages.put(keyword, new AtCommandHelpResource(keyword,
				targetUrl + anchor));

	}

	/**
	 * Returns null for commands that have no keyword form or no known page.
	 */
	public IHelpResource getDocURLForCommand(String command) {

		// Keywords are looked up in upper case, so "at+cgmi" and "AT+CGMI" give the same result.
		command = command.toUpperCase();

		// "AT+" with at most one character after it, or "AT&" not followed by exactly one
		// character, has no page; for example "AT&F" is allowed but "AT&FX" is not.
		if ((command.startsWith("AT+") && command.length() <= 4) //$NON-NLS-1$
				|| (command.startsWith("AT&") && command.length() != 4)) { //$NON-NLS-1$
			return null;
		}

		String keyword;

		if (command.startsWith("AT&") || command.startsWith("AT+")) { //$NON-NLS-1$ //$NON-NLS-2$
			// AT& and AT+ commands: strip the prefix
			keyword = command.substring(3);
		} else if (command.length() <= 2) {
			// Get only command help for "AT" and not concatenates
			if (command.equals("AT")) { //$NON-NLS-1$
				keyword = command;
			} else {
				return null;
			}
		} else if (command.length() >= 3
				&& Arrays.asList(SHORT_COMMAND_LIST).contains(
						command.substring(0, 3))) {

			// ATDL has its own page; without this check it would match the ATD prefix.
			if (command.startsWith("ATDL")) { // ATDL ! //$NON-NLS-1$
				keyword = "ATDL"; //$NON-NLS-1$
			} else {
				// Short AT comamnd
				keyword = command.substring(0, 3);
				// Check if full 3 letter command is available, else use the
				// single letter after "AT"
				if (htmlPages.get(keyword) == null) {
					// For example "ATE0" first tries "ATE", then falls back to "E".
					keyword = command.substring(2, 3);
				}
			}
		} else {
			return null;
		}

		return htmlPages.get(keyword);

	}

	public void dispose() {
		connectionModelListener.stopListening();
	}
}
