/*
 * Opens the view whose id was given, by calling ViewUtils.createViewWithSecondaryId with true.
 */
package com.syroto.tm.ui.devices.actions;

import com.syroto.tm.ui.commons.ViewUtils;

import org.eclipse.jface.action.Action;

public class OpenTMViewAction extends Action
{

	private String viewId;

	public OpenTMViewAction(String viewId)
	{
		this.viewId = viewId;

	}

	@Override
	public void run()
	{
		ViewUtils.createViewWithSecondaryId(viewId, true);
	}

}
