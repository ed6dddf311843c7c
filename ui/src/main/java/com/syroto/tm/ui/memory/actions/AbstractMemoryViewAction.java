package com.syroto.tm.ui.memory.actions;

import com.syroto.tm.ui.memory.AbstractMemoryPage;

import org.eclipse.jface.action.Action;

/**
 * Class AbstractMemoryViewAction : Just to add different actions to MemoryView widgets like clear or scroll  
 */
public class AbstractMemoryViewAction extends Action {

	private AbstractMemoryPage memoryViewPage;

	/**
	 * Single-argument form: empty text and style 0.
	 */
	public AbstractMemoryViewAction(AbstractMemoryPage memoryViewPage) {
		this(memoryViewPage, "", 0);
	}

	public AbstractMemoryViewAction(AbstractMemoryPage memoryViewPage, String text, int style) {
		super(text, style);
		this.memoryViewPage = memoryViewPage;
	}

	public AbstractMemoryPage getMemoryViewPage() {
		return this.memoryViewPage;
	}

}
