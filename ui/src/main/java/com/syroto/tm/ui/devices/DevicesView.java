package com.syroto.tm.ui.devices;

import com.syroto.tm.ui.Activator;
import com.syroto.tm.ui.devices.actions.OpenClosePortActionGroup;
import com.syroto.tm.ui.devices.actions.OpenTMViewDropDownMenu;
import com.syroto.tm.ui.devices.actions.ResetAction;
import com.syroto.tm.ui.devices.actions.SwitchToDevMode;
import com.syroto.tm.ui.devices.actions.SwitchToProdMode;
import com.syroto.tm.ui.download.DownloadAction;

import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * View that displays the computer ports.
 * 
 */
public class DevicesView extends ViewPart {

	/**
	 * The ID of the view as specified by the extension.
	 */
	public static final String ID = "com.syroto.tm.ui.devices";

	// table viewer containing the ports
	private DevicesTable viewer;

	// Actions Group
	private OpenClosePortActionGroup	openCloseActionGroup	= null;
	/**
	 * These actions are created in makeActions from createPartControl, so they stay null until
	 * that has run.
	 */
	private SwitchToDevMode				switchToDevMode;
	private SwitchToProdMode			switchToProdMode;
	private ResetAction					resetAction;
	private DownloadAction				downloadAction;
	private OpenTMViewDropDownMenu		openViewDropDownMenu;

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.part.WorkbenchPart#dispose()
	 */
	@Override
	public void dispose() {
		// Calls every action's dispose, which assumes createPartControl has already created them.
		openCloseActionGroup.dispose();
		switchToDevMode.dispose();
		switchToProdMode.dispose();
		resetAction.dispose();
		downloadAction.dispose();
		openViewDropDownMenu.dispose();
		super.dispose();
	}

	/**
	 * This is a callback that will allow us to create the viewer and initialize
	 * it.
	 */
	@Override
	public void createPartControl(final Composite parent) {
		viewer = new DevicesTable(parent);

		// Attach the help context to the table
		PlatformUI.getWorkbench().getHelpSystem().setHelp(viewer.getControl(), "com.syroto.tm.help.devices");

		// The DevicesTable is the site's selection provider, so other parts receive its
		// DeviceViewSelection with both the checked and the selected port.
		getSite().setSelectionProvider(viewer);

		makeActions();
		hookContextMenu();
		hookDoubleClickAction();
		// Action fields must be created before the menus and action bars below are filled, because
		// fillMenu adds them directly.
		contributeToActionBars();
		
		// force the creation of the other TM views of the page
		forceCreateViews();
	}

	/**
	 * Create every other TM view referenced in the page, without activating it.
	 */
	private void forceCreateViews() {
		IWorkbenchPage page = getSite().getPage();
		for (IViewReference ref: page.getViewReferences()){
			String refId = null;
			try {
				refId = ref.getId();
				// Matches TM views by their id prefix and skips this view so it does not try to
				// show itself.
				if (!ID.equals(refId) && refId.startsWith("com.syroto.tm.ui")) { // = a TM view, except this one
					// VIEW_CREATE creates the view without activating it, so focus stays on this
					// view.
					page.showView(refId, ref.getSecondaryId(), IWorkbenchPage.VIEW_CREATE);
				}
			} catch (PartInitException e) {
				// A view that fails to open is logged, and the loop goes on with the remaining
				// references.
				Activator.log(e);
			}
		}
	}
	
	/**
	 * Add a menu to the view
	 */
	private void hookContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		// The menu is emptied before each showing and rebuilt by the listener, so contributions
		// are not added twice.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			@Override
			public void menuAboutToShow(final IMenuManager manager) {
				// Add the given actions
				openCloseActionGroup.fillContextMenu(manager);
				fillMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
		// Registering with the site lets other plug-ins contribute entries to this context menu.
		getSite().registerContextMenu(menuMgr, viewer);
	}

	/**
	 * Add actions to the view local menu bar
	 */
	private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		openCloseActionGroup.fillActionBars(bars);
		// The same actions go into the view menu and the toolbar; fillMenu adds the same action
		// instances to each manager.
		fillMenu(bars.getMenuManager());
		fillMenu(bars.getToolBarManager());
	}

	/**
	 * Add actions to a menu.
	 * 
	 * @param contributionManager
	 *            the menu manager that handles the contributions
	 */
	private void fillMenu(final IContributionManager contributionManager) {
		contributionManager.add(new Separator());
		contributionManager.add(switchToDevMode);
		contributionManager.add(switchToProdMode);
		contributionManager.add(resetAction);
		contributionManager.add(downloadAction);
		contributionManager.add(new Separator());
		contributionManager.add(openViewDropDownMenu);
	}

	/**
	 * Define the {@link Action}s used by the view
	 */
	private void makeActions() {
		openCloseActionGroup = new OpenClosePortActionGroup();
		switchToDevMode = new SwitchToDevMode();
		switchToProdMode = new SwitchToProdMode();
		resetAction = new ResetAction();
		downloadAction = new DownloadAction();
		openViewDropDownMenu = new OpenTMViewDropDownMenu();
	}

	/**
	 * Define {@link Action}s launched on double click
	 */
	private void hookDoubleClickAction() {
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(final DoubleClickEvent event) {
				// A double click runs the infos action of the view drop-down menu.
				openViewDropDownMenu.runInfosAction();
			}
		});
	}

	/**
	 * Passing the focus request to the viewer's control.
	 */
	@Override
	public void setFocus() {
		viewer.getControl().setFocus();
	}
}
