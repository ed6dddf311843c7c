/*
 * Wraps a forms Section made with the page's toolkit. The constructor builds a titled, collapsible
 * section, lets the subclass fill a two-column client composite, and makes each expand or collapse
 * reflow the page's scrolled form. A toolbar in the title area is created lazily by the first
 * addAction call. Its manager and hand cursor are disposed along with the section and the toolbar.
 */
package com.syroto.tm.ui.commons.views;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Simple helper class that allow to create {@link Section} easily
 */
public abstract class TMSection {

	private ToolBarManager toolBarManager;

	private Section section;

	protected final AbstractTMPage page;

	/**
	 * The page must already provide a toolkit here; its scrolled form is only read later, on each
	 * expansion change.
	 */
	public TMSection(String title, String description, Composite parent, final AbstractTMPage page) {

		this.page = page;
		this.section = page.getToolkit().createSection(parent,
				Section.TITLE_BAR | Section.DESCRIPTION | Section.EXPANDED | Section.TWISTIE);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).applyTo(this.section);
		section.addExpansionListener(new ExpansionAdapter() {
			@Override
			public void expansionStateChanged(ExpansionEvent e) {
				// Reflowing with true recomputes the form's sizes, so the space the client gains
				// or frees is reflected in the scroll area.
				page.getScrolledForm().reflow(true);
			}
		});

		this.section.setText(title);
		this.section.setDescription(description);

		final Composite sectionClient = page.getToolkit().createComposite(section);
		GridLayoutFactory.swtDefaults().numColumns(2).applyTo(sectionClient);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).applyTo(sectionClient);

		// This runs inside this constructor, so a subclass's own field initializers have not run
		// yet when it fills the client; the client is attached to the section only after it is
		// filled.
		createSectionContent(sectionClient);

		this.section.setClient(sectionClient);

		this.section.addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent e) {
				// The manager is created only by addAction, so it is still null if no action was
				// ever added.
				if (toolBarManager != null) {
					toolBarManager.dispose();
				}
				TMSection.this.section.removeDisposeListener(this);
			}
		});
	}

	public Section getSection() {
		return this.section;
	}

	protected abstract void createSectionContent(Composite sectionClient);

	/**
	 * Creates the manager and its flat toolbar only once and places the toolbar as the section's
	 * text client beside the title; later calls return the same manager.
	 */
	private ToolBarManager getToolBarManager() {
		if (toolBarManager == null) {
			toolBarManager = new ToolBarManager(SWT.FLAT | SWT.HORIZONTAL);
			final ToolBar toolbar = toolBarManager.createControl(section);
			final Cursor handCursor = new Cursor(Display.getCurrent(), SWT.CURSOR_HAND);
			toolbar.setCursor(handCursor);
			// Cursor needs to be explicitly disposed
			toolbar.addDisposeListener(new DisposeListener() {
				@Override
				public void widgetDisposed(DisposeEvent e) {
					if (handCursor != null && !handCursor.isDisposed()) {
						handCursor.dispose();
					}
				}
			});
			section.setTextClient(toolbar);
		}

		return toolBarManager;
	}

	public void addAction(IAction action) {
		getToolBarManager().add(action);
		// update(true) forces the toolbar items to be rebuilt, and laying out the toolbar's parent
		// lets the title area resize for the new item.
		getToolBarManager().update(true);
		getToolBarManager().getControl().getParent().layout();
	}

	public void addAction(IContributionItem item) {
		getToolBarManager().add(item);
		getToolBarManager().update(true);
		getToolBarManager().getControl().getParent().layout();
	}

	public boolean isExpanded() {
		return this.section.isExpanded();
	}

	public void setExpanded(boolean expanded) {
		this.section.setExpanded(expanded);
	}
}
