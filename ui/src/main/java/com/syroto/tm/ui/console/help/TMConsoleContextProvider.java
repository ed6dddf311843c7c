/*
 * Supplies help context for the console. When the target is a text field, its text is looked up as
 * an AT command, and if a page is found, the general console context is wrapped with that page.
 * Otherwise the console context is returned as is.
 */
package com.syroto.tm.ui.console.help;

import org.eclipse.help.HelpSystem;
import org.eclipse.help.IContext;
import org.eclipse.help.IContext2;
import org.eclipse.help.IContextProvider;
import org.eclipse.help.IHelpResource;
import org.eclipse.swt.widgets.Text;

public class TMConsoleContextProvider implements IContextProvider {

	private HtmlDocFinder finder;

	public TMConsoleContextProvider(HtmlDocFinder finder) {
	    this.finder = finder;
	}

	public int getContextChangeMask() {
		// Asking again on each selection change lets the help follow the command currently typed.
		return IContextProvider.SELECTION;
	}

	public IContext getContext(Object target) {
		IContext consoleContext = HelpSystem.getContext("com.syroto.tm.help.console"); //$NON-NLS-1$
		if (target instanceof Text) {
			String command = ((Text) target).getText();
			IHelpResource helpResource = finder.getDocURLForCommand(command);
			if (helpResource != null) {
				return new AtCommandContext(
						(IContext2) consoleContext, helpResource);
			}
		}
		return consoleContext;
	}

	public String getSearchExpression(Object target) {
		if (target instanceof Text) {
			return ((Text) target).getText();
		}
		return null;
	}

}
