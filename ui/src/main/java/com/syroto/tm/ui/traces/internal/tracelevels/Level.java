package com.syroto.tm.ui.traces.internal.tracelevels;

/**
 * Level represents one of the 32 levels of a flow, activated or not.
 */
public class Level implements IHLLevel {
	private static final long serialVersionUID = -2466617465383467297L;
	private int id;
	private boolean activated;

	/**
	 * Constructor.
	 * 
	 * @param id
	 *            the index of the level in its flow, from 0
	 * @param activated
	 *            true if the traces of this level are sent
	 */
	public Level(int id, boolean activated) {
		// The id is not checked against the 32 levels of a flow, so callers keep it between 0 and
		// 31.
		this.id = id;
		this.activated = activated;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public boolean isActivated() {
		return activated;
	}

	@Override
	public void setActivated(boolean activated) {
		this.activated = activated;
	}
}
