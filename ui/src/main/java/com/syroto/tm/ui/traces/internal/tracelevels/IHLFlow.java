/*
 * Serializable read view of a flow: its id, its levels and one level by index.
 */
package com.syroto.tm.ui.traces.internal.tracelevels;

import java.io.Serializable;
import java.util.List;

public interface IHLFlow extends Serializable {

	int getId();

	List<IHLLevel> getLevels();

	IHLLevel getLevel(int index);

}
