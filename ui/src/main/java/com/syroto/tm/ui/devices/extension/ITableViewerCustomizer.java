/*
 * Callback contract for adjusting a supplied JFace table viewer.
 */
package com.syroto.tm.ui.devices.extension;

import org.eclipse.jface.viewers.TableViewer;

public interface ITableViewerCustomizer {
	public void customizeTableViewer(TableViewer tableViewer);
}
