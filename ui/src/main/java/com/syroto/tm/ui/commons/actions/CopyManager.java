package com.syroto.tm.ui.commons.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Class that handles copy feature of a StructuredViewer and its content.
 * 
 */
public class CopyManager {

	/**
	 * Interface allows to get selection in the provider
	 * @see StructuredViewer
	 */
	public interface CopyProvider {
		/**
		 * Text for the current selection; used by Ctrl+C, the menu action and drag.
		 */
		public String getStringSelection();
		/**
		 * Text for the whole viewer content; used by the toolbar action.
		 */
		public String getStringContent();
	}
	
	/**
	 * Provider of the text to copy
	 */
	private CopyProvider copyProvider = null;
	
	/**
	 * Key listener copying the selection on Ctrl+C, removed when the viewer control is disposed
	 */
	private KeyAdapter copyListener;
	
	/**
	 * Viewer linked to this Class that holds content to copy
	 */
	private StructuredViewer viewer;
	
	/**
	 * @param copyProvider
	 * @param viewer
	 */
	public CopyManager(CopyProvider copyProvider, StructuredViewer viewer) {
		this.copyProvider = copyProvider;
		this.viewer = viewer;
		addCopyListener();
	}
	
	/**
	 * Add a copy action to an IToolBarManager. The default action is to copy ALL elements, regardless of current selection
	 * @param toolbarManager Manager used to add Copy action.
	 */
	public void addCopyAction(IToolBarManager toolbarManager) {
		// The toolbar copies everything, while the menu overload copies only the selection.
		addCopyAllAction(toolbarManager);
	}

	/**
	 * Add a copy action to an IMenuManager. The default action is to copy the text Selection in the viewer.
	 * @param menuManager Manager used to add Copy action.
	 */
	public void addCopyAction(IMenuManager menuManager) {
		addCopySelectedAction(menuManager);
	}
	
	private void addCopyListener() {
		copyListener = new KeyAdapter() {

			public void keyReleased(KeyEvent e) {
				// Exact equality means Ctrl combined with Shift or Alt does not trigger the copy.
				boolean ctrlPressed = (e.stateMask == SWT.CTRL);
				// keyCode is the lower-case character, so only 'c' is compared.
				if ((ctrlPressed && e.keyCode == 'c'))
					copyTraceToClipboard(true);
			}
		};
		viewer.getControl().addKeyListener(copyListener);
		// Removes both listeners when the control goes away, leaving no references on the disposed
		// control.
		viewer.getControl().addDisposeListener(new DisposeListener() {
			
			@Override
			public void widgetDisposed(DisposeEvent e) {
				viewer.getControl().removeKeyListener(copyListener);
				viewer.getControl().removeDisposeListener(this);
			}
		});
		
		Transfer[] transfers = new Transfer[] { TextTransfer.getInstance() };
		// Dragging offers only a text copy of the selection.
		viewer.addDragSupport(DND.DROP_COPY, transfers, new DragSourceAdapter() {
			@Override
			public void dragSetData(DragSourceEvent event) {
				event.data = copyProvider.getStringSelection();
			}
			
			@Override
			public void dragStart(DragSourceEvent event) {
				// Cancels the drag when nothing is selected, so no empty text is dragged.
				event.doit = (!viewer.getSelection().isEmpty());
			}
		});
	}

	/**
	 * Add a copy all action to the contribution manager
	 * @param contribManager contribution manager to add the action
	 */
	private void addCopyAllAction(IContributionManager contribManager) {
		Action copyAllAction = new Action() {
			public void run() {
				copyTraceToClipboard(false);
			}
		};
		copyAllAction.setText("Copy all"); //$NON-NLS-1$
		copyAllAction.setToolTipText("Copy all elements"); //$NON-NLS-1$
		copyAllAction.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_COPY));
		contribManager.add(copyAllAction);
	}	

	/**
	 * Add a copy selected action to the contribution manager
	 * @param contribManager contribution manager to add the action
	 */
	private void addCopySelectedAction(IContributionManager contribManager) {
		Action copySelectedAction = new Action() {
			public void run() {
				copyTraceToClipboard(true);
			}
		};
		copySelectedAction.setText("Copy selection"); //$NON-NLS-1$
		copySelectedAction.setToolTipText("Copy only selected elements"); //$NON-NLS-1$
		copySelectedAction.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_COPY));
		contribManager.add(copySelectedAction);
	}	
	
	/**
	 * Force copy to clipboard
	 * @param onlySelection flag to know if only selection in the viewer shall be copied
	 */
	private void copyTraceToClipboard(boolean onlySelection) {
		String backTracesToCopy = onlySelection ? copyProvider.getStringSelection() : copyProvider.getStringContent();

		Display display = Display.getDefault();
		// A fresh clipboard is made for each copy and disposed right after, whether or not text
		// was set.
		Clipboard cb = new Clipboard(display);

		// Empty text leaves the clipboard unchanged rather than clearing it.
		if (backTracesToCopy.length() > 0) {
			TextTransfer textTransfer = TextTransfer.getInstance();
			cb.setContents(new Object[] { backTracesToCopy.toString() }, new Transfer[] { textTransfer });
		}
		cb.dispose();
	}
}
