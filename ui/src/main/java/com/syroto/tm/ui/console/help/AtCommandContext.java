/*
 * Wraps a parent help context, passing its title and text through unchanged and appending one
 * extra related topic. Topics that are AtCommandHelpResource instances fall under the category
 * "See AT command:", and all others under none.
 */
package com.syroto.tm.ui.console.help;

import java.util.ArrayList;

import org.eclipse.help.IContext2;
import org.eclipse.help.IHelpResource;

public class AtCommandContext implements IContext2 {

    private IContext2 parentContext;
    private IHelpResource helpResource;

    public AtCommandContext(IContext2 parentContext, IHelpResource helpResource) {
        this.parentContext = parentContext;
	this.helpResource = helpResource;
    }

    public String getCategory(IHelpResource topic) {
        if (topic instanceof AtCommandHelpResource)
            return "See AT command:"; //$NON-NLS-1$
        else
            return null;
    }

    public String getStyledText() {
        return parentContext.getStyledText();
    }

    public String getTitle() {
        return parentContext.getTitle();
    }

    public IHelpResource[] getRelatedTopics() {
        ArrayList<IHelpResource> helpResources = new ArrayList<IHelpResource>();
        for (IHelpResource resource : parentContext.getRelatedTopics()) {
            helpResources.add(resource);
        }
        // Added after the parent's topics, so a parent with two topics yields three, with the AT
        // command entry last.
        helpResources.add(helpResource);
        return helpResources.toArray(new IHelpResource[helpResources.size()]);
    }

    public String getText() {
        return parentContext.getText();
    }
}
