/*
 * The constructor groups the wrapped positions into rows once. getView then builds each row as
 * nested layouts sized from the list's column width, and hooks each item's view to the list's
 * fireOnItemClick with its wrapped position. The column count and the wrapped data are read at
 * construction, so changes to either need a new adapter.
 */
package com.telvavo.common.widgets.asymmetricgridview.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.telvavo.common.widgets.asymmetricgridview.model.AsymmetricItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps an adapter of AsymmetricItems for an AsymmetricGridView. Each list row is a horizontal
 * layout of columns, each column a vertical layout of items. Items one column wide go in order
 * into the shortest column of the row, and the row ends when its columns are all equally tall; an
 * item wider than one column takes a row of its own. An item is getColumnSpan() columns wide and
 * getRowSpan() column widths tall.
 */
public class AsymmetricGridViewAdapter<T extends AsymmetricItem> extends BaseAdapter {
	private final AsymmetricGridView listView;
	private final ListAdapter wrappedAdapter;
	private final LinearLayoutPoolObjectFactory factory;
	/** Each row is a list of columns, each column the wrapped positions it holds, top to bottom. */
	private final List<List<List<Integer>>> rows = new ArrayList<List<List<Integer>>>();

	public AsymmetricGridViewAdapter(Context context, AsymmetricGridView listView, ListAdapter adapter) {
		this.listView = listView;
		this.wrappedAdapter = adapter;
		this.factory = new LinearLayoutPoolObjectFactory(context);
		calculateRows();
	}

	@SuppressWarnings("unchecked")
	private T getItemAt(int position) {
		return (T) wrappedAdapter.getItem(position);
	}

	private void calculateRows() {
		rows.clear();
		int columns = listView.getNumColumns();
		List<List<Integer>> row = null;
		int[] heights = null;
		for (int i = 0; i < wrappedAdapter.getCount(); i++) {
			T item = getItemAt(i);
			// A wide item first closes any half-filled row, so rows keep item order even when
			// their columns end at different heights.
			if (item.getColumnSpan() > 1) {
				if (row != null) {
					rows.add(row);
					row = null;
				}
				List<List<Integer>> wide = new ArrayList<List<Integer>>();
				wide.add(new ArrayList<Integer>());
				wide.get(0).add(i);
				rows.add(wide);
				continue;
			}
			// A new row starts every column at height zero, counted in rowSpan units.
			if (row == null) {
				row = new ArrayList<List<Integer>>();
				for (int c = 0; c < columns; c++) {
					row.add(new ArrayList<Integer>());
				}
				heights = new int[columns];
			}
			// Ties go to the lowest column index, since only a strictly smaller height replaces
			// it.
			int shortest = 0;
			for (int c = 1; c < columns; c++) {
				if (heights[c] < heights[shortest]) {
					shortest = c;
				}
			}
			row.get(shortest).add(i);
			heights[shortest] += item.getRowSpan();
			// Trace with 2 columns and items A 1x2, B 1x1, C 1x1 (columns x rows). A goes to
			// column 0, giving heights 2,0. B and C go to column 1, giving 2,1 and then 2,2, which
			// closes the row [[A],[B,C]]. With one column, every item closes its row at once.
			boolean even = true;
			for (int c = 1; c < columns; c++) {
				even = even && heights[c] == heights[0];
			}
			if (even) {
				rows.add(row);
				row = null;
			}
		}
		// The last row may end uneven; it is kept as it is.
		if (row != null) {
			rows.add(row);
		}
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int position) {
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		List<List<Integer>> row = rows.get(position);
		// Read at every bind, so row sizes follow the list's current width.
		int columnWidth = listView.getColumnWidth();
		IcsLinearLayout layout = factory.createObject();
		layout.setOrientation(LinearLayout.HORIZONTAL);
		for (List<Integer> column : row) {
			IcsLinearLayout columnLayout = factory.createObject();
			columnLayout.setOrientation(LinearLayout.VERTICAL);
			// Only a single-column row can hold a wide item. Its width is clamped to the grid, so
			// a 3-column item in a 2-column grid is two columns wide.
			int span = row.size() == 1 ? Math.min(getItemAt(column.get(0)).getColumnSpan(), listView.getNumColumns()) : 1;
			layout.addView(columnLayout, new LinearLayout.LayoutParams(columnWidth * span, ViewGroup.LayoutParams.WRAP_CONTENT));
			for (final int index : column) {
				// Passing null has the wrapped adapter build a new view every time; this method
				// does not reuse convertView either.
				View child = wrappedAdapter.getView(index, null, columnLayout);
				// Height is rowSpan column widths: a 2-row item with 540 px columns is 1080 px
				// tall.
				columnLayout.addView(child, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, columnWidth * getItemAt(index).getRowSpan()));
				child.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Reports the wrapped adapter's position and id, not this adapter's row
						// index.
						listView.fireOnItemClick(index, v, wrappedAdapter.getItemId(index));
					}
				});
			}
		}
		return layout;
	}
}
