/*
 * Backs a grid of saved wallpapers with an in-memory list that callers fill and trim. Each cell
 * hands its thumb path to the shared ImageLoader.
 */
package com.telvavo.sunshinewallpaper.adpaters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telvavo.sunshinewallpaper.R;
import com.telvavo.sunshinewallpaper.models.db.DBWallpaper;

import java.util.ArrayList;

/**
 * Saved wallpapers; each cell shows thumb_localfile, a local path or an http URL.
 */
public class ManageWallpaperAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<DBWallpaper> mList = new ArrayList<DBWallpaper>();
	private DisplayImageOptions options;

	public ManageWallpaperAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		// Thumbs are cached in memory only, and RGB_565 uses two bytes per pixel instead of four.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_default_image).showImageForEmptyUri(R.drawable.ic_default_image).showImageOnFail(R.drawable.ic_default_image)
				.cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	/**
	 * Neither this nor remove calls notifyDataSetChanged, so the caller must do so after changing
	 * the list.
	 */
	public void appendData(ArrayList<DBWallpaper> items) {
		mList.addAll(items);
	}

	public void remove(int position) {
		mList.remove(position);
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public DBWallpaper getItem(int position) {
		return mList.get(position);
	}

	/**
	 * Ids are the database ids, so each id stays with its wallpaper when earlier entries are
	 * removed.
	 */
	@Override
	public long getItemId(int position) {
		return mList.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.gridview_wallpaper_item, parent, false);
		}
		ImageView imageview = (ImageView) convertView.findViewById(R.id.wallpaper_thumb);
		String thumb = mList.get(position).thumb_localfile;
		if (!thumb.startsWith("http://")) {
			thumb = "file://" + thumb;
		}
		ImageLoader.getInstance().displayImage(thumb, imageview, options);
		return convertView;
	}
}
