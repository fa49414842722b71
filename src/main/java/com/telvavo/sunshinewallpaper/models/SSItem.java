/*
 * Immutable cell for AsymmetricGridViewAdapter, which groups cells into rows by getColumnSpan and
 * sizes them by getRowSpan; position is carried for the caller.
 */
package com.telvavo.sunshinewallpaper.models;

import android.os.Parcel;

import com.telvavo.common.widgets.asymmetricgridview.model.AsymmetricItem;

/**
 * One grid cell: rowSpan rows tall, columnSpan columns wide, tied to the data at position.
 */
public class SSItem implements AsymmetricItem {
	private int rowSpan;
	private int columnSpan;
	private int position;

	public SSItem(int rowSpan, int columnSpan, int position) {
		this.rowSpan = rowSpan;
		this.columnSpan = columnSpan;
		this.position = position;
	}

	@Override
	public int getColumnSpan() {
		return columnSpan;
	}

	@Override
	public int getRowSpan() {
		return rowSpan;
	}

	public int getPosition() {
		return position;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Written as three ints in the order rowSpan, columnSpan, position; a reader must take
		// them back in that order.
		dest.writeInt(rowSpan);
		dest.writeInt(columnSpan);
		dest.writeInt(position);
	}
}
