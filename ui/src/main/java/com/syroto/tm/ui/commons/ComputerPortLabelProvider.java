/*
 * Supplies the text, icon and foreground color for ComputerPort elements, both in plain viewers
 * through getText and getImage and in tables through the column methods. getText joins the
 * non-empty column texts. getImage picks an icon from the port's connection state, with an overlay
 * on a connected port when its last detected target state is production or development. The
 * foreground color for those two target states comes from color preferences.
 */
package com.syroto.tm.ui.commons;

import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.model.targetmanagement.TargetState;
import com.syroto.tm.ui.Activator;
import com.syroto.tm.ui.preferences.TMPreferenceInitializer;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

public class ComputerPortLabelProvider extends ColumnLabelProvider implements ITableLabelProvider {

	@Override
	public String getText(Object element) {
		String result = "";
		// Index 3 falls into the default case and returns null, so at most name, type and target
		// state are joined. Empty or null texts are skipped: columns "A", "" and "C" give "A - C".
		for (int i = 0; i < 4; i++) {
			String columnText = getColumnText(element, i);
			if (columnText != null && columnText.length() > 0) {
				if (result.length() > 0) {
					result += " - ";
				}
				result += columnText;
			}
		}
		return result;
	}

	@Override
	public Image getImage(Object element) {
		ComputerPort port = (ComputerPort) element;
		// Only the values 0 and 2 get their own icons; any other state value falls to the default
		// icon.
		switch (port.getState().getValue()) {
		case 0: // disconnected

			return Activator.getImage("icons/disconnect.png");

		case 2: // connected
			TargetState targetState = port.getLastDetectedTargetState();
			String decoId = null;
			// For any other target state value, decoId stays null and the plain connect icon is
			// returned.
			switch (targetState.getValue()) {
			case 1: // production
				decoId = "icons/prod_deco.gif";
				break;
			case 2: // development
				decoId = "icons/dev_deco.gif";
				break;
			}

			Image icon = Activator.getImage("icons/connect.png");

			if (decoId == null) {
				return icon;
			} else {
				ImageDescriptor decoImageDesc = Activator.getImageDescriptor(decoId);

				DecorationOverlayIcon doi = new DecorationOverlayIcon(icon, decoImageDesc, IDecoration.BOTTOM_RIGHT);
				// The cache key joins the base image's string form with the overlay path, so
				// production and development overlays are stored under different keys.
				return Activator.getImageFromDescriptor(icon.toString() + decoId, doi);
			}

		default:
			return Activator.getImage("icons/refresh.gif");

		}
	}

	@Override
	public Color getBackground(Object element) {
		return null;
	}

	@Override
	public Color getForeground(Object element) {
		TargetState lastDetectedTargetState = ((ComputerPort) element).getLastDetectedTargetState();
		// Calling equals on the constant means a null target state just yields no color. A null
		// return lets the viewer use its default color.
		if (TargetState.DEVELOPMENT.equals(lastDetectedTargetState)) {
			return TMPreferenceInitializer.getColor("TMCONSOLE__DEV_COLOR");
		} else if (TargetState.PRODUCTION.equals(lastDetectedTargetState)) {
			return TMPreferenceInitializer.getColor("TMCONSOLE__PROD_COLOR");
		}
		return null;
	}

	/**
	 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnImage(Object,
	 *      int)
	 */
	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		// Only the first column shows an icon.
		return columnIndex == 0 ? getImage(element) : null;
	}

	/**
	 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnText(Object,
	 *      int)
	 */
	@Override
	public String getColumnText(Object element, int columnIndex) {
		ComputerPort port = (ComputerPort) element;
		switch (columnIndex) {
		case 0: // NAME
			return port.getName();
		case 1: // TYPE
			return port.getType().getLiteral();
		case 2: // TARGET STATE
			return port.getLastDetectedTargetState().getLiteral();
		default:
			return null;

		}
	}

}
