/*
 * Runs the search landing screen: a tag cloud of past keywords read from the app database and a
 * list of suggested words fetched from the network and cached in a private file. onCreateView
 * shows the cached words at once and still requests fresh ones. The response always rewrites the
 * cache but fills the list only when no cache existed, so new words appear on the next creation.
 * Tapping a history tag calls switchSearchMainFragment, which records the keyword, adds a result
 * fragment and tells the SearchActivity host.
 */
package com.telvavo.sunshinewallpaper.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telvavo.common.utils.OSAction;
import com.telvavo.common.widgets.tagview.OnTagClickListener;
import com.telvavo.common.widgets.tagview.Tag;
import com.telvavo.common.widgets.tagview.TagView;
import com.telvavo.sunshinewallpaper.R;
import com.telvavo.sunshinewallpaper.SearchActivity;
import com.telvavo.sunshinewallpaper.adpaters.CloudWordsAdapter;
import com.telvavo.sunshinewallpaper.core.SSWallpaperApplication;
import com.telvavo.sunshinewallpaper.models.db.DBSearchKeyword;
import com.telvavo.sunshinewallpaper.utils.API;
import com.telvavo.sunshinewallpaper.utils.OSHttp;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class CloudWordsFragment extends Fragment {

	private TagView mHistoryView;
	private CloudWordsAdapter mAdapter;
	private TextView mTVClearHistory;
	private ListView mListView;
	private LinearLayout mSearchBlock;
	
	/**
	 * Cache text read at creation. An empty value means no cache file was found, and it decides
	 * whether the network response fills the list.
	 */
	private String mJson = "";
	public CloudWordsFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_cloud_words,
				container, false);

		mSearchBlock = (LinearLayout) rootView.findViewById(R.id.ll_search_history);
		mHistoryView = (TagView) rootView.findViewById(R.id.tagview);
		mHistoryView.setOnTagClickListener(new OnTagClickListener() {
			@Override
			public void onTagClick(Tag tag, int position) {
				CloudWordsFragment.this.switchSearchMainFragment(tag.text);
			}
		});

		mTVClearHistory = (TextView) rootView.findViewById(R.id.tv_clear_history);
		mTVClearHistory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Rows are deleted and the block is hidden; the tags stay in the TagView until
				// onResume rebuilds them from the now empty table.
				SSWallpaperApplication.getInstance().getDatabase().deleteSearchHistory();
				mSearchBlock.setVisibility(View.GONE);
			}
		});

		mListView = (ListView) rootView.findViewById(R.id.listview_cloud_words);
		mAdapter = new CloudWordsAdapter(getActivity(),this);
		mListView.setAdapter(mAdapter);

		// The cached list shows before the request returns; an empty string means there is nothing
		// to show yet.
		mJson = this.getCache();
		if( !mJson.equals("") ){
			this.fillListView(mJson);
		}

		this.loadData();


		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The history is built again on each resume: one tag per stored keyword.
		mHistoryView.removeAllViews();
		ArrayList<DBSearchKeyword> array = SSWallpaperApplication.getInstance().getDatabase().getAllSearchKeyword();
		int len = array.size();

		// With no stored keyword the whole history block, header included, is hidden.
		if (len <= 0) {
			mSearchBlock.setVisibility(View.GONE);
		} else {
			mSearchBlock.setVisibility(View.VISIBLE);
		}

		for (int i = 0; i < len; i++) {
			DBSearchKeyword db = array.get(i);
			Tag tag = new Tag(db.keyword);
			// Colours are ARGB ints with full alpha; the text size comes from a dimension
			// resource, so it is already scaled to pixels.
			tag.tagTextColor = 0xFF333333;
			tag.layoutColor = 0xffefefef;
			tag.layoutColorPress = 0xffeeeeee;
			tag.radius = 10.0f;
			tag.tagTextSize = getResources().getDimension(R.dimen.tag_text_size);
			tag.isDeletable = false;
			mHistoryView.add(tag);
		}

	}

	private void loadData() {
		String url = API.url_cloud_words;
		HttpAction action = new HttpAction();
		OSHttp.getUrl(url, action);
	}


	private void fillListView(String jsonstring){
		try {
			JSONArray jsonarray = new JSONArray(jsonstring);
			// The adapter takes the whole array; a parse failure leaves whatever it showed before.
			mAdapter.initJsonArray(jsonarray);
			mAdapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void saveCache(String json){
		String filename = "cloud_words.dat";
		try {
			// MODE_PRIVATE replaces any earlier file, so the cache holds the latest saved
			// response.
			FileOutputStream outputStream = getActivity().openFileOutput(filename,Context.MODE_PRIVATE);
			// Encoded with the platform default charset, the same one getCache uses to decode.
			outputStream.write(json.getBytes());
			outputStream.flush();
			outputStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	private String getCache(){
		String filename = "cloud_words.dat";
		try {
			// A missing file, as on the first launch, throws FileNotFoundException, and the method
			// then returns an empty string.
			FileInputStream inputStream = getActivity().openFileInput(filename);
			// Reads in 1024-byte chunks until read returns -1, so a file of any size is collected
			// whole.
			byte[] buffer = new byte[1024];
			ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
			int len = 0;
			while ( (len = inputStream.read(buffer)) != -1){
				arrayOutputStream.write(buffer,0,len);
			}
			inputStream.close();
			arrayOutputStream.close();
			return	new String(arrayOutputStream.toByteArray());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}

	public void switchSearchMainFragment(String keyword) {
		Bundle bundle = new Bundle();
		bundle.putString("keyword", keyword);
		SearchMainFragment fragment = new SearchMainFragment();
		// A newly built fragment has no arguments, so the else branch sets the bundle that carries
		// the keyword under "keyword".
		if (fragment.getArguments() != null) {
			fragment.getArguments().putAll(bundle);
		} else {
			fragment.setArguments(bundle);
		}
		DBSearchKeyword dbKeyword = new DBSearchKeyword();
		dbKeyword.keyword = keyword;
		// Milliseconds divided by 1000 give whole seconds, narrowed to int for the stored time.
		dbKeyword.last_search_time = (int) (new Date().getTime() / 1000);
		// Stored before the transaction, so the history includes this keyword the next time this
		// fragment resumes.
		SSWallpaperApplication.getInstance().getDatabase().updateSearchKeyword(dbKeyword);
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// add, not replace, puts the result fragment into R.id.container without removing this
		// one.
		fragmentTransaction.add(R.id.container, fragment).commit();

		FragmentActivity activity = getActivity();
		// The cast requires the host to be SearchActivity; the null check covers a detached
		// fragment.
		if(activity != null){
			((SearchActivity)activity).setKeyword(keyword);
		}

	}

	class HttpAction implements OSAction{

		@Override
		public Object willdoAction() {
			return null;
		}

		@Override
		public void doneAction(Object obj) {
			// A detached fragment has no activity through which to open the cache file, so the
			// response is dropped.
			if(CloudWordsFragment.this.getActivity() == null || obj == null || obj.toString().equals("-1")){
				return;
			}

			CloudWordsFragment.this.saveCache(obj.toString());
			// Fresh data fills the list only when nothing was cached at creation; otherwise it
			// waits in the file for the next creation.
			if( CloudWordsFragment.this.mJson.equals("") ){
				CloudWordsFragment.this.fillListView(obj.toString());
			}

		}

		@Override
		public void doingAction(int rate) {

		}
	}

}
