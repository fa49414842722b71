/*
 * Holds the column count and the click listener. The adapter reads the count and the column width
 * when it builds rows, and routes taps on its item views through fireOnItemClick.
 */
package com.telvavo.common.widgets.asymmetricgridview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * ListView showing an AsymmetricGridViewAdapter: a grid of the requested number of columns whose
 * items span columns and rows. Item clicks report the position in the wrapped adapter.
 */
public class AsymmetricGridView extends ListView {
	/**
	 * AsymmetricGridViewAdapter reads this when it is constructed, so set it before building the
	 * adapter. getColumnWidth divides by it, so it must be positive.
	 */
	private int mRequestedColumnCount = 2;
	private OnItemClickListener mOnItemClickListener = null;

	public AsymmetricGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRequestedColumnCount(int count) {
		mRequestedColumnCount = count;
	}

	public int getNumColumns() {
		return mRequestedColumnCount;
	}

	/**
	 * The width of one column, which is also the height of one row unit.
	 */
	public int getColumnWidth() {
		// Uses integer division: 1080 wide with 10 padding on each side and 2 columns gives 530.
		// Before layout the width is 0, and so is the result.
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / mRequestedColumnCount;
	}

	/**
	 * The listener is stored here and not passed to ListView, so taps on a whole row never reach
	 * it; only the item views that the adapter wires do.
	 */
	@Override
	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	void fireOnItemClick(int position, View view, long id) {
		if (mOnItemClickListener != null) {
			mOnItemClickListener.onItemClick(this, view, position, id);
		}
	}
}
