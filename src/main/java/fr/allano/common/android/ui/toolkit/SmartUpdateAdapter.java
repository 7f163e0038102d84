package fr.allano.common.android.ui.toolkit;

import android.widget.Adapter;

/**
 * An adapter wrapper whose subclasses decide, through shallMoveForwardFrom, whether a cursor
 * position moves forward.
 */
public abstract class SmartUpdateAdapter extends AdapterWrapper {
	
	/**
	 * Default constructor
	 * 
	 * @param adapter
	 *          the underlying adapter
	 */
	public SmartUpdateAdapter(Adapter adapter) {
		super(adapter);
	}

	/**
	 * This method shall be implemented by subclasses 
	 * to define the cursor position forwarding.
	 * 
	 * @return true when cursor shall be moved to the cursor position otherwise false.
	 */
	public abstract boolean shallMoveForwardFrom(Object cursor);
}
