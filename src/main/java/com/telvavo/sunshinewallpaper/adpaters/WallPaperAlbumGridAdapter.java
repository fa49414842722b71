/*
 * Reuses the JSON array, inflater and image options of WallPaperGridAdapter, and only swaps the
 * cell layout and adds the album name.
 */
package com.telvavo.sunshinewallpaper.adpaters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.telvavo.sunshinewallpaper.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One album per grid cell: its thumb and its name.
 */
public class WallPaperAlbumGridAdapter extends WallPaperGridAdapter {

	public WallPaperAlbumGridAdapter(LayoutInflater inflater) {
		super(inflater);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.gridview_wallpaper_album_item, parent, false);
		}
		ImageView imageview = (ImageView) convertView.findViewById(R.id.wallpaper_thumb);
		TextView name = (TextView) convertView.findViewById(R.id.tv_album_name);
		// Each entry must be an object with name and thumb. Otherwise the stack trace is printed,
		// and a reused cell keeps whatever was not yet updated.
		try {
			JSONObject json = mJsonArray.getJSONObject(position);
			name.setText(json.getString("name"));
			ImageLoader.getInstance().displayImage(json.getString("thumb"), imageview, options);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}
}
