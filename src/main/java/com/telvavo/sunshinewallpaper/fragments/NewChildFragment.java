/*
 * Fetches the newest wallpaper list from a web API, passing the device width from the application,
 * and shows it in a ListView. A loading view covers the request, and a network-error view with a
 * refresh link appears on failure. The request starts when the view is created and again on each
 * refresh. The reply arrives in HttpAction.doneAction, which switches between the three views. The
 * adapter is attached to the list on the first successful reply and only notified on later ones.
 */
package com.telvavo.sunshinewallpaper.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telvavo.common.utils.OSAction;
import com.telvavo.sunshinewallpaper.R;
import com.telvavo.sunshinewallpaper.adpaters.NewWallPaperAdapter;
import com.telvavo.sunshinewallpaper.core.SSWallpaperApplication;
import com.telvavo.sunshinewallpaper.utils.API;
import com.telvavo.sunshinewallpaper.utils.OSHttp;

import org.json.JSONException;
import org.json.JSONObject;

public class NewChildFragment extends Fragment {
	private ListView mListView = null;
	private NewWallPaperAdapter mAdapter = null;
	private LinearLayout mLoadingView = null;
	private ImageView mLoadingImage = null;
	private TextView mLoadingText = null;
	private LinearLayout mNetErrorView = null;
	private TextView mRefreshText = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.child_fragment_new, container, false);
		mListView = (ListView) rootView.findViewById(R.id.new_listview);
		initLoading(rootView);
		initNetError(rootView);

		// Created before loadData so the reply has somewhere to go; it is attached to the list
		// only when data arrives.
		mAdapter = new NewWallPaperAdapter(getActivity());
		loadData();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// An error view left showing from before the fragment was paused gives way to a new try.
		if (mNetErrorView.getVisibility() == View.VISIBLE) {
			onRefresh();
		}
	}

	private void loadData() {
		// With a width of 1080 the request ends in ?width=1080.
		String url = API.url_wallpaper_new_list + "?width=" + (SSWallpaperApplication.getInstance().getWidth());
		HttpAction action = new HttpAction();
		// The reply is delivered to HttpAction.doneAction; this method does not wait for it.
		OSHttp.getUrl(url, action);
	}

	/**
	 * 初始化加载视图并启动加载动画
	 */
	private void initLoading(View rootView) {
		mLoadingView = (LinearLayout) rootView.findViewById(R.id.loading_switcher);
		mLoadingImage = (ImageView) rootView.findViewById(R.id.loading_imageview);
		mLoadingText = (TextView) rootView.findViewById(R.id.loading_message);
		Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.loading);
		mLoadingImage.startAnimation(hyperspaceJumpAnimation);
	}

	private void initNetError(View rootView) {
		mNetErrorView = (LinearLayout) rootView.findViewById(R.id.net_error_switcher);
		mRefreshText = (TextView) rootView.findViewById(R.id.net_error_refresh);
		mRefreshText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onRefresh();
			}
		});
	}

	/**
	 * Swaps the error view for the loading view before the request, so the screen shows the
	 * pending state until doneAction runs.
	 */
	public void onRefresh() {
		mNetErrorView.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.VISIBLE);
		loadData();
	}

	/**
	 * Callback passed to OSHttp; of its three methods, only doneAction does any work.
	 */
	private class HttpAction implements OSAction {
		@Override
		public Object willdoAction() {
			return null;
		}

		@Override
		public void doneAction(Object obj) {
			// A null reply or the text -1 is treated as a network failure.
			if (obj == null || obj.toString().equals("-1")) {
				mNetErrorView.setVisibility(View.VISIBLE);
				mLoadingView.setVisibility(View.GONE);
			} else {
				try {
					JSONObject json = new JSONObject(obj.toString());
					int status = Integer.valueOf(json.getString("status"));
					// Only status 1 fills the list. Any other status, or a reply that does not
					// parse, shows the error view with its refresh link.
					if (status == 1) {
						mLoadingView.setVisibility(View.GONE);
						mListView.setVisibility(View.VISIBLE);
						mAdapter.initJsonArray(json.getJSONArray("items"));
						// The first success sets the adapter; later refreshes only notify it after
						// initJsonArray has loaded the new items.
						if (mListView.getAdapter() == null) {
							mListView.setAdapter(mAdapter);
						} else {
							mAdapter.notifyDataSetChanged();
						}
					} else {
						mNetErrorView.setVisibility(View.VISIBLE);
						mLoadingView.setVisibility(View.GONE);
						Log.i("mytest", json.getString("msg"));
					}
				} catch (JSONException e) {
					mNetErrorView.setVisibility(View.VISIBLE);
					mLoadingView.setVisibility(View.GONE);
					e.printStackTrace();
				}
			}
		}

		@Override
		public void doingAction(int n) {
		}
	}
}
