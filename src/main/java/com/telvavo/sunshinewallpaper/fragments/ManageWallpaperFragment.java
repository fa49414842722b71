package com.telvavo.sunshinewallpaper.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.telvavo.sunshinewallpaper.ImageActivity;
import com.telvavo.sunshinewallpaper.R;
import com.telvavo.sunshinewallpaper.action.DialogAction;
import com.telvavo.sunshinewallpaper.adpaters.ManageWallpaperAdapter;
import com.telvavo.sunshinewallpaper.core.SSWallpaperApplication;
import com.telvavo.sunshinewallpaper.models.db.DBWallpaper;
import com.telvavo.sunshinewallpaper.widgets.SSConfirmDialog;

import java.io.File;
import java.util.ArrayList;

public class ManageWallpaperFragment extends BaseFragment {
	private GridView mGridView = null;
	private ManageWallpaperAdapter mAdapter;
	private int mPage = 1;
	/**
	 * Set false once a page returns fewer than 20 rows.
	 */
	private boolean mHavemore = true;
	private boolean isPrepared = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_manage_wallpaper,
				container, false);
		mGridView = (GridView) rootView.findViewById(R.id.griview_wallpaper);
		isPrepared = true;
		lazyLoad();
		return rootView;
	}

	@Override
	protected void lazyLoad() {
		if (isPrepared && isVisible) {
			init();
		}
	}

	private void init() {
		// The listeners are attached before the adapter is created, but they read mAdapter only
		// when a cell is tapped, and it is set just below.
		if (mAdapter == null) {
			mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int pos, long arg3) {
					Intent intent = new Intent(getActivity(),
							ImageActivity.class);
					intent.putExtra("from", "ManageWallpaperFragment");
					String filename = mAdapter.getItem(pos).path_localfile;
					if (!filename.startsWith("http://")) {
						filename = "file://" + filename;
					}
					intent.putExtra("url", filename);
					startActivity(intent);
				}
			});
			mGridView
					.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						@Override
						public boolean onItemLongClick(AdapterView<?> arg0,
								View arg1, final int pos, long arg3) {
							// The id and path are captured now because the dialog callback runs
							// later, only if the user confirms.
							final int id = mAdapter.getItem(pos).id;
							final String filename = mAdapter.getItem(pos).path_localfile;
							final SSConfirmDialog dialog = new SSConfirmDialog(
									getActivity());
							dialog.setMessage("是否确定删除该壁纸？");
							dialog.setAction(new DialogAction() {
								@Override
								public void onEnsure() {
									SSWallpaperApplication.getInstance()
											.getDatabase()
											.deleteWallpaper(id);
									if (!filename.startsWith("http://")) {
										File f = new File(filename);
										f.delete();
									}
									// The entry at the long-pressed position is dropped from the
									// adapter after the database row and file are gone.
									mAdapter.remove(pos);
									mAdapter.notifyDataSetChanged();
									dialog.dismiss();
								}

								@Override
								public void onEnsure(Bundle bundle) {
								}

								@Override
								public void onCancel() {
									dialog.dismiss();
								}
							});
							dialog.show();
							// Returning true consumes the long press, so a normal item click is
							// not also delivered.
							return true;
						}
					});
			mAdapter = new ManageWallpaperAdapter(getActivity());
			mGridView.setAdapter(mAdapter);
			loadData();
		}
	}

	private void loadData() {
		int rp = 20;
		// Page n starts at row (n-1)*20, so the first call reads rows 0 to 19.
		int start = (mPage - 1) * rp;
		Log.i("mytest", "start:" + start + "rp:" + rp);
		ArrayList<DBWallpaper> items = SSWallpaperApplication.getInstance()
				.getDatabase().getWallpaperList(start, rp);
		mAdapter.appendData(items);
		mAdapter.notifyDataSetChanged();
		mPage++;
		if (items.size() < 20) {
			mHavemore = false;
		}
	}
}
