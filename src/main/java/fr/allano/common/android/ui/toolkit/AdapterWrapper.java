/*
 * Passes every Adapter call straight to the wrapped adapter, so a subclass overrides only the
 * calls it changes. Observers are registered on the wrapped adapter, so they hear its change
 * notifications directly.
 */
package fr.allano.common.android.ui.toolkit;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * An {@link Adapter} that hands every call on to the adapter it wraps.
 */
public abstract class AdapterWrapper implements Adapter {

	/** the underlying adapter */
	protected final Adapter mAdapter;

	/**
	 * Default constructor
	 * 
	 * @param adapter
	 *          the underlying adapter
	 */
	public AdapterWrapper(Adapter adapter) {
		// The adapter is not checked here, so a null one fails at the first delegated call.
		mAdapter = adapter;
	}

	public int getCount() {
		return mAdapter.getCount();
	}

	public Object getItem(int position) {
		return mAdapter.getItem(position);
	}

	public long getItemId(int position) {
		return mAdapter.getItemId(position);
	}

	public int getItemViewType(int position) {
		return mAdapter.getItemViewType(position);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return mAdapter.getView(position, convertView, parent);
	}

	public int getViewTypeCount() {
		return mAdapter.getViewTypeCount();
	}

	public boolean hasStableIds() {
		return mAdapter.hasStableIds();
	}

	public boolean isEmpty() {
		return mAdapter.isEmpty();
	}

	/**
	 * Observers go to the wrapped adapter, so a subclass whose own answers change must notify them
	 * itself.
	 */
	public void registerDataSetObserver(DataSetObserver observer) {
		mAdapter.registerDataSetObserver(observer);
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		mAdapter.unregisterDataSetObserver(observer);
	}
}
