/*
 * Tracks row state by adapter position in three sparse maps. mItems and mMoving are set when a
 * move starts, and the runnable that move posts turns mMoving into mOpened or clears it. recycle
 * must run from the adapter for every bound row, because it alone applies the open state to reused
 * views; move only updates a row that is on screen. The observer that setAdapter installs drops
 * the state of positions whose item changed.
 */
package com.telvavo.common.widgets.swipelistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.telvavo.sunshinewallpaper.R;

/**
 * ListView whose rows have a front view (id front) and a back view (id back) that shows while the
 * row is open. A tap on the front view reports the row to the listener. Opening and closing finish
 * on the next turn of the main loop, like the end of an animation: until then the row keeps its
 * state, so opening a row that is still closing does nothing. When the adapter's data changes, a row
 * whose position no longer shows the item it opened for is forgotten and the listener hears onListChanged().
 */
public class SwipeListView extends ListView {
	private static final int SWIPE_ACTION_REVEAL = 0;

	private SwipeListViewListener mSwipeListViewListener = null;
	/**
	 * Positions whose row is open; set only once the posted half of move has run.
	 */
	private SparseBooleanArray mOpened = new SparseBooleanArray();
	/**
	 * Positions with a posted move still pending. It blocks a second open, and closeOpenedItems
	 * skips these positions.
	 */
	private SparseBooleanArray mMoving = new SparseBooleanArray();
	/** The item each open or moving row showed when it began to open. */
	private SparseArray<Object> mItems = new SparseArray<Object>();
	private ListAdapter mAdapter;

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSwipeListViewListener(SwipeListViewListener listener) {
		mSwipeListViewListener = listener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		mAdapter = adapter;
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				boolean changed = false;
				// Walks backwards because removeAt shifts the later entries down.
				for (int i = mItems.size() - 1; i >= 0; i--) {
					int position = mItems.keyAt(i);
					// Compares by identity: an equal but new object at the same position counts as
					// a change, and so does a position past the new end.
					if (position >= mAdapter.getCount() || mAdapter.getItem(position) != mItems.valueAt(i)) {
						mOpened.delete(position);
						mMoving.delete(position);
						mItems.removeAt(i);
						changed = true;
					}
				}
				if (changed && mSwipeListViewListener != null) {
					mSwipeListViewListener.onListChanged();
				}
			}
		});
		super.setAdapter(adapter);
	}

	/**
	 * The adapter calls this for every row it binds: the row's back view follows the open state
	 * of its position, and its front view reports taps for that position.
	 */
	public void recycle(View convertView, final int position) {
		// Views are reused for other positions, so the back view is set from this position's state
		// on every bind, not only when the row opens.
		convertView.findViewById(R.id.back).setVisibility(mOpened.get(position) ? View.VISIBLE : View.GONE);
		convertView.findViewById(R.id.front).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSwipeListViewListener != null) {
					mSwipeListViewListener.onClickFrontView(position);
				}
			}
		});
	}

	public void openAnimateRight(int position) {
		// A row that is already open, or has an open or close pending, is left alone.
		if (mOpened.get(position) || mMoving.get(position)) {
			return;
		}
		if (mSwipeListViewListener != null) {
			mSwipeListViewListener.onStartOpen(position, SWIPE_ACTION_REVEAL, true);
		}
		// The item is stored before the move so the observer can later tell whether the position
		// still shows it.
		mItems.put(position, mAdapter.getItem(position));
		move(position, true);
	}

	public void closeOpenedItems() {
		// A row whose open is still pending is not in mOpened yet, so it goes on to open.
		for (int i = mOpened.size() - 1; i >= 0; i--) {
			int position = mOpened.keyAt(i);
			if (!mMoving.get(position)) {
				if (mSwipeListViewListener != null) {
					mSwipeListViewListener.onStartClose(position, true);
				}
				move(position, false);
			}
		}
	}

	private void move(final int position, final boolean open) {
		// Marked before posting, so calls made in between see the row as moving.
		mMoving.put(position, true);
		post(new Runnable() {
			@Override
			public void run() {
				if (!mMoving.get(position)) {
					return; // forgotten when the data changed
				}
				mMoving.delete(position);
				if (open) {
					mOpened.put(position, true);
				} else {
					mOpened.delete(position);
					mItems.delete(position);
				}
				// getFirstVisiblePosition counts header views, so the header count is added to the
				// adapter position. Position 5 with one header and first visible 3 is child 3. An
				// off-screen row gives null and picks up its state in recycle later.
				View child = getChildAt(position + getHeaderViewsCount() - getFirstVisiblePosition());
				View back = child == null ? null : child.findViewById(R.id.back);
				if (back != null) {
					back.setVisibility(open ? View.VISIBLE : View.GONE);
				}
				if (mSwipeListViewListener != null) {
					if (open) {
						mSwipeListViewListener.onOpened(position, true);
					} else {
						mSwipeListViewListener.onClosed(position, true);
					}
				}
			}
		});
	}
}
