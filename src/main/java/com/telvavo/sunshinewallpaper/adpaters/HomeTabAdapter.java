/*
 * Labels tab cells from a fixed title array. Callers move the highlight with setSelectedIndex and
 * then refresh the view so the colours change.
 */
package com.telvavo.sunshinewallpaper.adpaters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telvavo.sunshinewallpaper.R;

/**
 * Three fixed tabs; the one at mSelectIndex is drawn with white text, the others in the normal tab colour.
 */
public class HomeTabAdapter extends BaseAdapter{
	private LayoutInflater mInflater;
	private String []titles = {"最新","推荐","分类"};
	private int mSelectIndex=0;
	public HomeTabAdapter(Context context){
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return titles.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public View getView(int pos, View contentView, ViewGroup parent) {
		// Cells are reused when one is offered, but text and colour are set on every call, so a
		// recycled cell never keeps an old highlight.
		if(contentView==null){
			contentView = mInflater.inflate(R.layout.adapter_tab_item, null);		
		}
		TextView txtView = (TextView)contentView.findViewById(R.id.tab_text);
		txtView.setText(titles[pos]);
		if(mSelectIndex==pos){
			txtView.setTextColor(Color.WHITE);
		}else{
			txtView.setTextColor(contentView.getResources().getColor(R.color.bottom_menu_text_color));
		}
		return contentView;
	}
	
	public void setSelectedIndex(int pos){
		// Only stores the index, with no range check. An index outside 0 to 2 leaves every tab in
		// the normal colour until the view is redrawn.
		mSelectIndex = pos;
	}

}
