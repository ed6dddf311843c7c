/*
 * Holds one flow's integer id and its trace levels, one per index 0 to 31, building each level as
 * a new Level from its index and state. The map-entry constructor sets indexes 0 to 31 in order,
 * as setLevel needs, because it inserts at the given index, which may not exceed the list's
 * current size.
 */
package com.syroto.tm.ui.traces.internal.tracelevels;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Flow represents a module identification with 32 addressable levels.
 */
public class Flow implements IHLFlow {
	/**
	 * Must stay equal for saved configuration files to deserialize into this class.
	 */
	private static final long serialVersionUID = 8378442341751733172L;
    private int id;
    private List<IHLLevel> levels = new ArrayList<IHLLevel>(32);

    /**
     * Constructor.
     */
    public Flow() {}
    
    /**
     * Builds a flow from its id and the activation state of its 32 levels.
     */
    public Flow(Map.Entry<Integer, ? extends List<Boolean>> entry) {
		setId(entry.getKey());
		final List<?> values = entry.getValue();
		for (int i = 0; i < 32; i++) {
			// Each value is unboxed, so the list needs 32 non-null entries.
			final Boolean enabled = (Boolean) values.get(i);
			setLevel(i, enabled);
		}
	}

    @Override
	public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
	public List<IHLLevel> getLevels() {
        return levels;
    }

    public void setLevels(List<IHLLevel> levels) {
        this.levels = levels;
    }

    @Override
	public IHLLevel getLevel(int index) {
    	if (index < 0 || index > 31) {
    		return null;
    	}
        return levels.get(index);
    }

    public void setLevel(int index, boolean value) {
    	if (index < 0 || index > 31) {
    		return;
    	}
        levels.add(index, new Level(index, value));
    }
}
