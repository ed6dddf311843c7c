package com.syroto.tm.ui.commons.views;

import com.syroto.tm.model.listeners.IStatusListener;
import com.syroto.tm.model.listeners.MonitoredFeatures;
import com.syroto.tm.model.listeners.StatusListener;
import com.syroto.tm.model.targetmanagement.ComputerPort;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.part.Page;

/**
 * Page of a TM page-book view for one port: a titled scrolled form whose body holds the given number
 * of columns, filled by createContents. Its status follows the monitored features of the port and is
 * shown in the form heading.
 */
public abstract class AbstractTMPage extends Page implements IStatusListener {

	private final ComputerPort port;

	private final String title;

	private final int numColumns;

	private FormToolkit toolkit;

	private ScrolledForm scrolledForm;

	private StatusListener statusListener;

	/**
	 * @param port
	 *            the port the page shows
	 * @param title
	 *            the title of the form
	 * @param numColumns
	 *            the number of columns of the form body
	 */
	public AbstractTMPage(ComputerPort port, String title, int numColumns) {
		this.port = port;
		this.title = title;
		this.numColumns = numColumns;
		// Delegates to this page's methods; listening starts once the contents exist.
		this.statusListener = new StatusListener(port) {
			@Override
			public void statusChanged(ComputerPort port) {
				AbstractTMPage.this.statusChanged(port);
			}

			@Override
			public MonitoredFeatures getMonitoredFeatures() {
				return AbstractTMPage.this.getMonitoredFeatures();
			}
		};
	}

	/**
	 * Fills the form body
	 * 
	 * @param rootComp
	 *            the form body
	 * @param columns
	 *            one composite per column of the body
	 */
	protected abstract void createContents(Composite rootComp, List<Composite> columns);

	@Override
	public void createControl(Composite parent) {
		toolkit = new FormToolkit(parent.getDisplay());
		scrolledForm = toolkit.createScrolledForm(parent);
		scrolledForm.setText(title);
		toolkit.decorateFormHeading(scrolledForm.getForm());
		Composite body = scrolledForm.getBody();
		// True makes all body columns the same width.
		body.setLayout(new GridLayout(numColumns, true));
		List<Composite> columns = new ArrayList<Composite>();
		for (int i = 0; i < numColumns; i++) {
			Composite column = toolkit.createComposite(body);
			column.setLayout(new GridLayout());
			column.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			columns.add(column);
		}
		createContents(body, columns);
		// Listening starts after createContents, so no status change reaches a page without
		// controls; the current status is then shown once.
		statusListener.startListening();
		showStatus();
	}

	@Override
	public Control getControl() {
		return scrolledForm;
	}

	@Override
	public void setFocus() {
		scrolledForm.setFocus();
	}

	@Override
	public void dispose() {
		// Listening stops before the toolkit is disposed, so no status change reaches a disposed
		// form.
		statusListener.stopListening();
		if (toolkit != null) {
			// The toolkit is null when createControl never ran.
			toolkit.dispose();
		}
		super.dispose();
	}

	/**
	 * @return the port the page shows
	 */
	public ComputerPort getPort() {
		return port;
	}

	/**
	 * @return the toolkit of the form
	 */
	public FormToolkit getToolkit() {
		return toolkit;
	}

	/**
	 * @return the form of the page
	 */
	public ScrolledForm getScrolledForm() {
		return scrolledForm;
	}

	/**
	 * @return true while the form exists
	 */
	public boolean isAvailable() {
		// False both before createControl and after the form is disposed.
		return scrolledForm != null && !scrolledForm.isDisposed();
	}

	/**
	 * @return the status of the port against the page's monitored features
	 */
	public IStatus getStatus() {
		return statusListener.getStatus();
	}

	/**
	 * Makes a row of a two-column grid: a label "name:" and a read-only text
	 * 
	 * @param parent
	 *            the grid
	 * @param label
	 *            the name of the field
	 * @return the text
	 */
	public Text createTextField(Composite parent, String label) {
		// A colon is appended, so "Name" gives "Name:".
		toolkit.createLabel(parent, label + ':');
		Text text = toolkit.createText(parent, "", SWT.READ_ONLY); //$NON-NLS-1$
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return text;
	}

	/**
	 * @param parent
	 *            the parent composite
	 * @param text
	 *            the text of the label
	 * @return the label
	 */
	public Label createLabel(Composite parent, String text) {
		return toolkit.createLabel(parent, text);
	}

	public void statusChanged(ComputerPort port) {
		showStatus();
	}

	private void showStatus() {
		// Status changes that arrive before the form exists or after it is disposed are dropped.
		if (isAvailable()) {
			IStatus status = getStatus();
			if (status.isOK()) {
				scrolledForm.setMessage(null, IMessageProvider.NONE);
			} else {
				// Any status that is neither OK, error nor warning, such as info or cancel, is
				// shown as information.
				int type = status.getSeverity() == IStatus.ERROR ? IMessageProvider.ERROR
						: status.getSeverity() == IStatus.WARNING ? IMessageProvider.WARNING : IMessageProvider.INFORMATION;
				scrolledForm.setMessage(status.getMessage(), type);
			}
		}
	}
}
