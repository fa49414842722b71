/*
 * Shows a ListView of wallpapers fetched page by page from the hot list endpoint, appending each
 * page as the user scrolls to the end. onCreateView sets up the loading, error and footer views
 * and starts the first request; the scroll listener starts the rest. HttpAction.doneAction
 * advances mPage and clears isLoading. Nothing here stops paging: a request goes out whenever the
 * last row is on screen and none is running, and the footer stays in the list. The error view
 * covers only a failure before the first page.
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
import com.telvavo.sunshinewallpaper.adpaters.FavWallPaperAdapter;
import com.telvavo.sunshinewallpaper.core.SSWallpaperApplication;
import com.telvavo.sunshinewallpaper.utils.API;
import com.telvavo.sunshinewallpaper.utils.OSHttp;

import org.json.JSONException;
import org.json.JSONObject;

public class FavChildFragment extends Fragment {
	
	private ListView mListView = null;
	private FavWallPaperAdapter mAdapter = null;
	/**
	 * Page to request next. Only a status-1 response increments it, so a refused or failed page is
	 * asked for again on the next scroll.
	 */
	private int mPage = 1;
	/**
	 * Set before each scroll-triggered request and cleared in the response handler, so scrolling
	 * keeps only one request in flight.
	 */
	private boolean isLoading = false;
	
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
		
		View rootView = inflater.inflate(R.layout.child_fragment_fav,
				container, false);
		
		this.initLoading(rootView);
		this.initNetError(rootView);
		
		this.mListView = (ListView)rootView.findViewById(R.id.fav_listview);
		// Inflated with no parent so it can be a list footer; it counts in totalItemCount, so the
		// end test treats it as the last row.
		this.mListViewFooter  = inflater.inflate(R.layout.listview_footer_preloader, null, false);
		this.initListViewFooter();
			
		this.mListView.setOnScrollListener(new AbsListView.OnScrollListener(){

			@Override
			public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Picks the second visible child when there is more than one, otherwise the first.
				int lastindex = visibleItemCount > 1 ? 1:0;
				View bottomChildView = listView.getChildAt(lastindex);
				if (bottomChildView != null) {
					// With a list 1000 px high and that child ending at 1080 this gives -80, which
					// passes the -100 threshold.
					int scrollY = listView.getHeight() - bottomChildView.getBottom();
					// Requires that no request is running and that the last position, footer
					// included, is on screen.
					if(	!FavChildFragment.this.isLoading && (totalItemCount == firstVisibleItem + visibleItemCount)  && scrollY > -100){
						FavChildFragment.this.isLoading = true;
						FavChildFragment.this.loadHttpData();
					}
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {}
			
		});
		this.mAdapter = new FavWallPaperAdapter(this.getActivity());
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
				FavChildFragment.this.onRefresh();
			}
		});
	}

	private void initListViewFooter () {
		ImageView imageView = (ImageView)this.mListViewFooter.findViewById(R.id.iv_preloader);
		Animation loadingAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.loading);
		imageView.startAnimation(loadingAnimation);

		// Added before setAdapter, as older platform versions require for footer views.
		this.mListView.addFooterView(this.mListViewFooter);
	}
	
	private void loadHttpData(){
		// The page number comes from mPage, so the first call sends page=1.
		String url = API.url_wallpaper_hot_list + "?page=" + this.mPage + "&rp=20&width=" + SSWallpaperApplication.getInstance().getWidth();
		HttpAction action = new HttpAction();
		OSHttp.getUrl(url, action);
	}

	/**
	 * Shared by the refresh text and onResume; it shows the loading view and asks for mPage again,
	 * which is still 1 while the error view is up.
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
			// Cleared before any check so that the next scroll can retry a failed page.
			FavChildFragment.this.isLoading = false;
			// Null or the text -1 from OSHttp marks a failed request; after the first page the
			// list keeps what it already has.
			if(obj == null || obj.toString().equals("-1")){
				if (FavChildFragment.this.mPage <= 1){
					FavChildFragment.this.mLoadingView.setVisibility(View.GONE);
					FavChildFragment.this.mNetErrorView.setVisibility(View.VISIBLE);
				}
				return;
			}
			
			try {
				JSONObject jsonObject = new JSONObject(obj.toString());
				int status = Integer.valueOf(jsonObject.getString("status"));
				if(status == 1){
					//请求成功
					FavChildFragment.this.mPage++;
					FavChildFragment.this.mLoadingView.setVisibility(View.GONE);
					FavChildFragment.this.mListView.setVisibility(View.VISIBLE);
					
					// Items are appended to the adapter; it is attached on the first good page and
					// only notified after that, so the list keeps its position.
					FavChildFragment.this.mAdapter.appendJsonArray(jsonObject.getJSONArray("items"));
			    	if( null == FavChildFragment.this.mListView.getAdapter() ){
			    		FavChildFragment.this.mListView.setAdapter(FavChildFragment.this.mAdapter);
			    	}else{
			    		FavChildFragment.this.mAdapter.notifyDataSetChanged();
			    	}
				}else{
					// A refused first page shows the error view, as a failed request does.
					if (FavChildFragment.this.mPage <= 1) {
						FavChildFragment.this.mLoadingView.setVisibility(View.GONE);
						FavChildFragment.this.mNetErrorView.setVisibility(View.VISIBLE);
					}
					Log.i("mytest", jsonObject.getString("msg"));
				}				
			} catch (JSONException e) {
				// Parse errors, including a missing "status" field, are handled like a failed
				// request.
				if (FavChildFragment.this.mPage <= 1) {
					FavChildFragment.this.mLoadingView.setVisibility(View.GONE);
					FavChildFragment.this.mNetErrorView.setVisibility(View.VISIBLE);
				}
				e.printStackTrace();
			}	
		}

		@Override
		public void doingAction(int rate) {}
	}
	
}
