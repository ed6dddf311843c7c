package com.syroto.tm.ui.commons.views;

import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.ui.commons.SwitchPortManager;
import com.syroto.tm.ui.commons.ViewToPortLinkManager;
import com.syroto.tm.ui.commons.ViewUtils;
import com.syroto.tm.ui.commons.actions.PinTMViewAction;
import com.syroto.tm.ui.devices.DeviceSelectionUtil;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.IPage;
import org.eclipse.ui.part.MessagePage;
import org.eclipse.ui.part.PageBook;
import org.eclipse.ui.part.PageBookView;

/**
 * Page-book view showing one {@link AbstractTMPage} per port: it follows the port checked in the
 * Devices view unless pinned, can be switched from its view menu, and keeps its port and pin across
 * restarts, as the TM console view does.
 */
public abstract class AbstractTMPageBookView extends PageBookView implements ITMView {

	/**
	 * One part per port, so coming back to a port shows the page already made; the entry goes when
	 * the page is destroyed.
	 */
	private final Map<ComputerPort, PortPart> portParts = new HashMap<ComputerPort, PortPart>();

	private PinTMViewAction pinAction;

	private SwitchPortManager switchPortManager;

	private ComputerPort currentPort;

	/**
	 * Creates the page showing a port
	 * 
	 * @param port
	 *            the port
	 * @return the page, whose control is not created yet
	 */
	protected abstract AbstractTMPage createTMPage(ComputerPort port);

	@Override
	public void createPartControl(Composite parent) {
		// Avoid opening the view without a secondary id
		if (ViewUtils.avoidOpenViewWithoutSecondaryId(this)) {
			// When the check fails nothing is created and pinAction and switchPortManager stay
			// null, which isPinned and dispose allow for.
			super.createPartControl(parent);
			pinAction = new PinTMViewAction();
			getViewSite().getActionBars().getToolBarManager().add(pinAction);
			switchPortManager = new SwitchPortManager(this);

			ComputerPort initPort = ViewToPortLinkManager.getSavedPort(this);
			if (initPort != null) {
				// A saved port brings back its pin too; without one the view follows the port
				// checked in the Devices view, unpinned.
				pinAction.setChecked(ViewToPortLinkManager.getSavedPin(this));
			} else {
				initPort = DeviceSelectionUtil.getCheckedPort();
			}
			// False, so the first port is shown even when the restored view is pinned.
			switchPortManager.switchPort(initPort, false);
		}
	}

	/**
	 * Shows the page of a port
	 * 
	 * @param port
	 *            the port
	 * @param fromMasterSelection
	 *            true when the port was checked in the Devices view, which a pinned view ignores
	 */
	public void switchPort(ComputerPort port, boolean fromMasterSelection) {
		// A null port keeps the current page; a pinned view still follows switches that do not
		// come from the Devices view.
		if (port == null || (fromMasterSelection && isPinned())) {
			return;
		}
		currentPort = port;
		PortPart part = portParts.get(port);
		if (part == null) {
			part = new PortPart(port);
			portParts.put(port, part);
		}
		// The page book makes the page through doCreatePage on the first activation of a part,
		// then shows it.
		partActivated(part);
	}

	public ComputerPort getCurrentPort() {
		return currentPort;
	}

	public boolean isPinned() {
		return pinAction != null && pinAction.isChecked();
	}

	@Override
	public void dispose() {
		// When the workbench is closing, we save port and pin state
		if (PlatformUI.getWorkbench().isClosing()) {
			ViewToPortLinkManager.savePortAndPin(this);
		} else {
			// A view closed on its own forgets its saved port and pin.
			ViewToPortLinkManager.deletePortAndPin(this);
		}
		if (switchPortManager != null) {
			switchPortManager.dispose();
		}
		super.dispose();
	}

	@Override
	protected IPage createDefaultPage(PageBook book) {
		MessagePage page = new MessagePage();
		initPage(page);
		page.createControl(book);
		page.setMessage("No port is selected."); //$NON-NLS-1$
		return page;
	}

	@Override
	protected PageRec doCreatePage(IWorkbenchPart part) {
		AbstractTMPage page = createTMPage(((PortPart) part).port);
		initPage(page);
		page.createControl(getPageBook());
		return new PageRec(part, page);
	}

	@Override
	protected void doDestroyPage(IWorkbenchPart part, PageRec pageRecord) {
		// Removing the part means a later switch to this port makes a new part and page.
		portParts.remove(((PortPart) part).port);
		pageRecord.page.dispose();
		pageRecord.dispose();
	}

	@Override
	protected IWorkbenchPart getBootstrapPart() {
		// With no bootstrap part the default message page shows until a port is switched to.
		return null;
	}

	@Override
	protected boolean isImportant(IWorkbenchPart part) {
		// Only port parts get pages; other workbench parts that become active are ignored.
		return part instanceof PortPart;
	}

	/**
	 * Stands for a port among the parts a page-book view maps to pages.
	 */
	private final class PortPart implements IWorkbenchPart {

		private final ComputerPort port;

		PortPart(ComputerPort port) {
			this.port = port;
		}

		public void addPropertyListener(IPropertyListener listener) {
		}

		public void createPartControl(Composite parent) {
		}

		public void dispose() {
		}

		public IWorkbenchPartSite getSite() {
			// A port part has no site of its own, so it lends the view's.
			return AbstractTMPageBookView.this.getSite();
		}

		public String getTitle() {
			return port.getName();
		}

		public Image getTitleImage() {
			return null;
		}

		public String getTitleToolTip() {
			return port.getName();
		}

		public void removePropertyListener(IPropertyListener listener) {
		}

		public void setFocus() {
		}

		public <T> T getAdapter(Class<T> adapter) {
			return null;
		}
	}
}
