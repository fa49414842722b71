/*
 * Shows a JSON array of wallpaper entries as image cells. The array is replaced whole, and the
 * fields are protected so WallPaperAlbumGridAdapter can share them.
 */
package com.telvavo.sunshinewallpaper.adpaters;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telvavo.sunshinewallpaper.R;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One wallpaper thumb per grid cell, read from the array given to initJsonArray.
 */
public class WallPaperGridAdapter extends BaseAdapter {
	protected LayoutInflater mInflater;
	/**
	 * Starts empty, so the grid shows nothing before initJsonArray is called.
	 */
	protected JSONArray mJsonArray = new JSONArray();
	protected DisplayImageOptions options;

	public WallPaperGridAdapter(LayoutInflater inflater) {
		mInflater = inflater;
		// Thumbs are cached in memory and on disk, and decoded as RGB_565 to halve their memory.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_default_image).showImageForEmptyUri(R.drawable.ic_default_image).showImageOnFail(R.drawable.ic_default_image)
				.cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	/**
	 * Replaces the array without notifying the view, so call notifyDataSetChanged afterwards.
	 */
	public void initJsonArray(JSONArray jsonarray) {
		mJsonArray = jsonarray;
	}

	@Override
	public int getCount() {
		return mJsonArray.length();
	}

	@Override
	public Object getItem(int position) {
		// opt returns null for an index out of range instead of throwing.
		return mJsonArray.opt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.gridview_wallpaper_item, parent, false);
		}
		ImageView imageview = (ImageView) convertView.findViewById(R.id.wallpaper_thumb);
		try {
			ImageLoader.getInstance().displayImage(mJsonArray.getJSONObject(position).getString("thumb"), imageview, options);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}
}
