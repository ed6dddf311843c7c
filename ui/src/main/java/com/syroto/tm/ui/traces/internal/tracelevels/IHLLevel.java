/*
 * Serializable trace level with an id and a settable activation state.
 */
package com.syroto.tm.ui.traces.internal.tracelevels;

import java.io.Serializable;

public interface IHLLevel extends Serializable {

	int getId();

	boolean isActivated();

	void setActivated(boolean activated);

}
