/*
 * Shows wallpaper albums in a ListView that loads one page at a time from the album endpoint and
 * appends each page as the user scrolls to the end. onCreateView sets up the loading,
 * network-error and footer views, then starts the first request, and the scroll listener starts
 * each later one. HttpAction.doneAction is the only place that advances mPage, clears isLoading
 * and decides whether more pages exist, so those fields are shared between the scroll listener and
 * the callback. A failure is shown with the error view only while no page has arrived yet.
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
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telvavo.common.utils.OSAction;
import com.telvavo.sunshinewallpaper.R;
import com.telvavo.sunshinewallpaper.adpaters.WallPaperAlbumAdapter;
import com.telvavo.sunshinewallpaper.core.SSWallpaperApplication;
import com.telvavo.sunshinewallpaper.utils.API;
import com.telvavo.sunshinewallpaper.utils.OSHttp;

import org.json.JSONException;
import org.json.JSONObject;

public class AlbumChildFragment extends Fragment {
	
	private ListView mListView = null;
	private WallPaperAlbumAdapter mAdapter = null;
	/**
	 * Next page to request. It starts at 1 and rises only after a response with status 1, so a
	 * value of 1 means nothing has loaded yet.
	 */
	private int mPage = 1;
	/**
	 * Set before a scroll-triggered request and cleared when its response arrives, so repeated
	 * onScroll calls at the list's end start only one request.
	 */
	private boolean isLoading = false;
	/**
	 * Becomes false when a response's "more" field is 0, which stops every later scroll load.
	 */
	private boolean isHaveMore = true;
	
	//Loading
	private LinearLayout mLoadingView = null;
	private ImageView mLoadingImage = null;
	private TextView mLoadingText = null;
		
	//NetError
	private LinearLayout mNetErrorView = null;
	private TextView mRefreshText = null;
		
	//ListViewFooter
	private View mListViewFooter = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.child_fragment_album,
				container, false);
		
		this.initLoading(rootView);
		this.initNetError(rootView);
		
		this.mListView = (ListView)rootView.findViewById(R.id.album_listview);
		// Inflated with no parent so it can be attached as a list footer; it counts in
		// totalItemCount until the last page removes it.
		this.mListViewFooter  = inflater.inflate(R.layout.listview_footer_preloader, null, false);
		this.initListViewFooter();
			
		this.mListView.setOnScrollListener(new AbsListView.OnScrollListener(){

			@Override
			public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Takes the second child when more than one row is visible, otherwise the first;
				// its bottom edge is compared with the list height below.
				int lastindex = visibleItemCount > 1 ? 1:0;
				View bottomChildView = listView.getChildAt(lastindex);
				if (bottomChildView != null) {
					// Positive when that child ends above the list's bottom edge; for a list 1000
					// px high and a child ending at 1050 it is -50, which passes the -100 test.
					int scrollY = listView.getHeight() - bottomChildView.getBottom();
					// The last adapter position, footer included, must be on screen, more pages
					// must exist and no request may already be running.
					if(AlbumChildFragment.this.isHaveMore && !AlbumChildFragment.this.isLoading && (totalItemCount == firstVisibleItem + visibleItemCount)  && scrollY > -100){
						AlbumChildFragment.this.isLoading = true;
						AlbumChildFragment.this.loadHttpData();
					}
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {}
			
		});
		this.mAdapter = new WallPaperAlbumAdapter(this.getActivity());
		this.loadHttpData();
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// An error view left from before the pause gives way to a new try, not to a blank tab.
		if (mNetErrorView.getVisibility() == View.VISIBLE) {
			onRefresh();
		}
	}
	
	private void initLoading (View rootView) {
		mLoadingView = (LinearLayout)rootView.findViewById(R.id.loading_switcher);
		mLoadingImage = (ImageView)rootView.findViewById(R.id.loading_imageview);
		mLoadingText = (TextView)rootView.findViewById(R.id.loading_message);
		Animation loadingAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.loading);
		mLoadingImage.startAnimation(loadingAnimation);
	}
		
	private void initNetError (View rootView) {
		mNetErrorView = (LinearLayout)rootView.findViewById(R.id.net_error_switcher);
		mRefreshText = (TextView)rootView.findViewById(R.id.net_error_refresh);
		mRefreshText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AlbumChildFragment.this.onRefresh();
			}
		});
	}
	
	private void initListViewFooter () {
		ImageView imageView = (ImageView)this.mListViewFooter.findViewById(R.id.iv_preloader);
		Animation loadingAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.loading);
		imageView.startAnimation(loadingAnimation);
		
    	// Added before setAdapter is called, as older platform versions require for footer views.
    	this.mListView.addFooterView(this.mListViewFooter);
	}
	
	private void loadHttpData(){
		// The page number comes from mPage and the width from the application object; after two
		// good pages the query carries page=3.
		String url = API.url_wallpaper_album + "?page=" + this.mPage + "&rp=20&width=" + SSWallpaperApplication.getInstance().getWidth();
		HttpAction action = new HttpAction();
		OSHttp.getUrl(url, action);
	}
	
	/**
	 * Used by the error view's refresh text and by onResume; it swaps the error view for the
	 * loading view and requests mPage again, which is still 1 whenever the error view is up.
	 */
	public void onRefresh(){
		mNetErrorView.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.VISIBLE);
		this.loadHttpData();
	}
	
	private class HttpAction implements OSAction{
		@Override
		public Object willdoAction() {
			return null;
		}

		@Override
		public void doneAction(Object obj) {
			// Cleared first, even on failure, so the next scroll to the end can retry.
			AlbumChildFragment.this.isLoading = false;
			// OSHttp reports a failed request as null or the text -1; past the first page the
			// failure is only dropped and the footer stays, so scrolling again retries.
			if(obj == null || obj.toString().equals("-1")){
				if (AlbumChildFragment.this.mPage <= 1) {
					AlbumChildFragment.this.mLoadingView.setVisibility(View.GONE);
					AlbumChildFragment.this.mNetErrorView.setVisibility(View.VISIBLE);
				}
				return;
			}
			
			try {
				JSONObject jsonObject = new JSONObject(obj.toString());
				int status = Integer.valueOf(jsonObject.getString("status"));
				if(status == 1){
					//请求成功
					AlbumChildFragment.this.mPage++;
					AlbumChildFragment.this.mLoadingView.setVisibility(View.GONE);
					AlbumChildFragment.this.mListView.setVisibility(View.VISIBLE);

					// Items are appended; the adapter is attached on the first good page and only
					// notified afterwards, so setAdapter does not reset the scroll position.
					AlbumChildFragment.this.mAdapter.appendJsonArray(jsonObject.getJSONArray("items"));
			    	if( null==AlbumChildFragment.this.mListView.getAdapter() ){
			    		AlbumChildFragment.this.mListView.setAdapter(AlbumChildFragment.this.mAdapter);
			    	}else{
			    		AlbumChildFragment.this.mAdapter.notifyDataSetChanged();
			    	}
				}else{
					// A refused first page shows the error view, as a failed request does.
					if (AlbumChildFragment.this.mPage <= 1) {
						AlbumChildFragment.this.mLoadingView.setVisibility(View.GONE);
						AlbumChildFragment.this.mNetErrorView.setVisibility(View.VISIBLE);
					}
					Log.i("mytest", jsonObject.getString("msg"));
				}
				// Read for both status outcomes; a missing or non-numeric field lands in the catch
				// below.
				int more = Integer.valueOf(jsonObject.getString("more"));
				AlbumChildFragment.this.isHaveMore = more == 0 ? false:true; 
				// The last page drops the loading footer from the list's end.
				if (!AlbumChildFragment.this.isHaveMore) {
					AlbumChildFragment.this.mListView.removeFooterView(AlbumChildFragment.this.mListViewFooter);
				}
			} catch (JSONException e) {
				if (AlbumChildFragment.this.mPage <= 1) {
					AlbumChildFragment.this.mLoadingView.setVisibility(View.GONE);
					AlbumChildFragment.this.mNetErrorView.setVisibility(View.VISIBLE);
				}
				e.printStackTrace();
			}	
		}

		@Override
		public void doingAction(int rate) {}
	}
	
}
