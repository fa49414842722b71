/*
 * Shows favourites as a list in which each row holds a non-scrolling grid of wallpaper thumbnails,
 * one JSONArray per row. Callers append arrays or clear them all. getView binds the row's array to
 * a per-row WallPaperGridAdapter. On a grid tap it opens WallPaperActivity, passing the whole
 * array as a string and the tapped index as the page.
 */
package com.telvavo.sunshinewallpaper.adpaters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.telvavo.common.widgets.NoScrollGridView;
import com.telvavo.sunshinewallpaper.R;
import com.telvavo.sunshinewallpaper.WallPaperActivity;

import java.util.ArrayList;

import org.json.JSONArray;

public class FavWallPaperAdapter extends BaseAdapter{
	private LayoutInflater mInflater;
	private Context mContext;
	private ArrayList<JSONArray> json_list = null;
	
	private static class ViewHolder{
		NoScrollGridView gridview;
		WallPaperGridAdapter adapter;
	}

	public FavWallPaperAdapter(Context context){
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		json_list = new ArrayList<JSONArray>();
		mContext = context;
	}
	
	public void appendJsonArray(JSONArray jsonarray){
		json_list.add(jsonarray);
	}
	
	public void clearAll(){
		json_list.clear();
	}
	
	@Override
	public int getCount() {
		return json_list.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int pos, View contentView, ViewGroup parent) {		
		// Declared final so the click listener below captures the array from this bind and not
		// from a later one.
		final JSONArray jsonarray = json_list.get(pos);
		ViewHolder holder;
		
		if(contentView == null){
			holder = new ViewHolder();
			contentView = mInflater.inflate(R.layout.listview_item_fav, null);
			holder.gridview = (NoScrollGridView)contentView.findViewById(R.id.fav_gridview);
			holder.adapter = new WallPaperGridAdapter(mInflater);
			holder.adapter.initJsonArray(jsonarray);
			contentView.setTag(holder);
		}else{
			holder = (ViewHolder)contentView.getTag();
			// A recycled row keeps its own grid adapter and only swaps in the array for the new
			// position.
			holder.adapter.initJsonArray(jsonarray);
		}
		
		holder.gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(mContext,WallPaperActivity.class);
				intent.putExtra("wallpaper", jsonarray.toString());
				intent.putExtra("page", position);
				mContext.startActivity(intent);
			}
		});
		
		// Setting the adapter again after the array swap makes the grid rebuild its cells for the
		// new data.
		holder.gridview.setAdapter(holder.adapter);
		return contentView;
	}

}
