package com.syroto.tm.ui;

import com.syroto.tm.ui.backtraces.BacktracesView;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * Perspective showing all trace views
 */
public class TMPerspective implements IPerspectiveFactory {

	/** Unique identifier. */
	public final static String ID = "com.syroto.tm.ui.perspective"; //$NON-NLS-1$

	/**
	 * Allow multiple instances of a view
	 */
	private static final String MULTI_VIEW = ":*"; //$NON-NLS-1$

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IPerspectiveFactory#createInitialLayout(org.eclipse.ui.IPageLayout)
	 */
	@Override
	public void createInitialLayout(IPageLayout layout) {

		// The editor area is hidden but still used below as the reference part for placing views.
		layout.setEditorAreaVisible(false);
		
		String editorArea = layout.getEditorArea();

		layout.addView("com.syroto.tm.ui.devices", IPageLayout.LEFT, 0.25f, editorArea); //$NON-NLS-1$
		// The devices view cannot be closed in this perspective.
		layout.getViewLayout("com.syroto.tm.ui.devices").setCloseable(false); //$NON-NLS-1$

		IFolderLayout topRightFolder = layout.createFolder("topRight", IPageLayout.RIGHT, 0.75f, editorArea); //$NON-NLS-1$
		/*
		 * Ids of views that can be used multiple times are registered with the unique invisible id
		 */
		topRightFolder.addPlaceholder("com.syroto.tm.ui.status" + MULTI_VIEW); //$NON-NLS-1$
		// The ":*" secondary id lets any number of instances of each view open in this folder.
		topRightFolder.addPlaceholder("com.syroto.tm.ui.views.traces" + MULTI_VIEW); //$NON-NLS-1$
		topRightFolder.addPlaceholder(BacktracesView.ID + MULTI_VIEW);
		topRightFolder.addPlaceholder("com.syroto.tm.ui.heap" + MULTI_VIEW); //$NON-NLS-1$
		topRightFolder.addPlaceholder("com.syroto.tm.ui.ram" + MULTI_VIEW); //$NON-NLS-1$
		topRightFolder.addPlaceholder("com.syroto.tm.ui.object" + MULTI_VIEW); //$NON-NLS-1$
        
        // Placeholders for views not listed in addView only reserve their position if such views
        // are opened later.
        topRightFolder.addPlaceholder("com.syroto.tm.extended.ui.object" + MULTI_VIEW); //$NON-NLS-1$
        topRightFolder.addPlaceholder("com.syroto.tm.extended.ui.watches" + MULTI_VIEW); //$NON-NLS-1$
        
        topRightFolder.addPlaceholder("com.syroto.tm.extended.ui.e2p" + MULTI_VIEW); //$NON-NLS-1$

		topRightFolder.addView("com.syroto.tm.ui.status"); //$NON-NLS-1$
		topRightFolder.addView("com.syroto.tm.ui.views.traces"); //$NON-NLS-1$
		topRightFolder.addView(BacktracesView.ID);
		topRightFolder.addView("com.syroto.tm.ui.heap"); //$NON-NLS-1$
		topRightFolder.addView("com.syroto.tm.ui.object"); //$NON-NLS-1$
		topRightFolder.addView("com.syroto.tm.ui.ram"); //$NON-NLS-1$

		// Placed relative to the "topRight" folder, so it must be created after that folder.
		IFolderLayout bottomFolder = layout.createFolder("bottom", IPageLayout.BOTTOM, 0.75f, "topRight"); //$NON-NLS-1$ //$NON-NLS-2$
		bottomFolder.addPlaceholder("com.syroto.tm.ui.views.console" + MULTI_VIEW); //$NON-NLS-1$
		bottomFolder.addView("com.syroto.tm.ui.views.console"); //$NON-NLS-1$
	}
}
