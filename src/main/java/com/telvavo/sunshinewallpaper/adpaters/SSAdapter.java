/*
 * Contract for a ListAdapter over SSItem lists, with methods to append items and to set them.
 */
package com.telvavo.sunshinewallpaper.adpaters;

import android.widget.ListAdapter;

import com.telvavo.sunshinewallpaper.models.SSItem;

import java.util.List;

public interface SSAdapter extends ListAdapter{
	void appendItems(List<SSItem> moreItems);
	
    void setItems(List<SSItem> moreItems);
}
