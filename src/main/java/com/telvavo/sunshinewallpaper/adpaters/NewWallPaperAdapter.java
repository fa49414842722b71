/*
 * Shows wallpapers grouped by date. Each list row reads one object from the JSON array, displays
 * its date field and feeds its wallpaper array into a non-scrolling thumbnail grid. initJsonArray
 * sets the array wholesale and must run before the list asks for a count. Tapping a thumbnail
 * opens WallPaperActivity with that row's wallpapers as a string and the tapped index as the page.
 */
package com.telvavo.sunshinewallpaper.adpaters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telvavo.common.widgets.NoScrollGridView;
import com.telvavo.sunshinewallpaper.R;
import com.telvavo.sunshinewallpaper.WallPaperActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewWallPaperAdapter extends BaseAdapter{
	private LayoutInflater mInflater;
	private JSONArray json_array = null;
	private Context mContext;
	
	private static class ViewHolder{
		NoScrollGridView gridview;
		WallPaperGridAdapter adapter;
		TextView textview;
	}

	public NewWallPaperAdapter(Context context){
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
	}
	
	public void initJsonArray(JSONArray jsonarray){
		json_array = jsonarray;
	}
	
	@Override
	public int getCount() {
		return json_array.length();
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
		JSONArray jsonarray = null;
		String date = "";
		
		try {
			JSONObject json = json_array.getJSONObject(pos);
			jsonarray = json.getJSONArray("wallpaper");
			date = json.getString("date");
		} catch (JSONException e) {
			e.printStackTrace();
			// On any JSON error the row shows no thumbnails, even if wallpaper was read and only
			// date was missing, and date stays empty unless it was read first.
			jsonarray = new JSONArray();
		}
		
		
		// A final copy for the click listener, which fixes the array from this bind.
		final JSONArray array = jsonarray;
		ViewHolder holder;
		if(contentView == null){
			contentView = mInflater.inflate(R.layout.listview_item_new, null);
			
			holder = new ViewHolder();
			holder.textview = (TextView)contentView.findViewById(R.id.date_text);
			holder.gridview = (NoScrollGridView)contentView.findViewById(R.id.thumbs_grid);
			holder.adapter = new WallPaperGridAdapter(mInflater);
			holder.adapter.initJsonArray(jsonarray);

			contentView.setTag(holder);
		}else{
			holder = (ViewHolder)contentView.getTag();
			// A recycled row keeps its grid adapter and only receives the new array. The
			// setAdapter call below then refreshes the grid, and the date is set after this branch
			// for both new and recycled rows.
			holder.adapter.initJsonArray(jsonarray);
		}
		
		holder.gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent= new Intent(mContext,WallPaperActivity.class);
				intent.putExtra("wallpaper", array.toString());
				intent.putExtra("page", position);
				mContext.startActivity(intent);
			}
		});
		
		holder.textview.setText(date);
		holder.gridview.setAdapter(holder.adapter);
		return contentView;
	}

}
