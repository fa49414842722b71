/*
 * Search screen whose container starts with CloudWordsFragment and switches to SearchMainFragment
 * on the first search. doSearch is the shared entry for the search button and for the public
 * setKeyword. What it does depends on the fragment now in the container. The first search stores
 * the keyword in the database and swaps in a results fragment with the keyword as an argument.
 * Later searches go straight to that results fragment.
 */
package com.telvavo.sunshinewallpaper;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.telvavo.sunshinewallpaper.core.SSWallpaperApplication;
import com.telvavo.sunshinewallpaper.fragments.CloudWordsFragment;
import com.telvavo.sunshinewallpaper.fragments.SearchMainFragment;
import com.telvavo.sunshinewallpaper.models.db.DBSearchKeyword;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;

public class SearchActivity extends FragmentActivity {
	private static final String TAG = "SearchActivity";
	private Button mBtnSearch;
	private Button mBtnBack;
	private EditText mEditSearch;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		mEditSearch = (EditText) findViewById(R.id.edit_search);
		mBtnSearch = (Button) findViewById(R.id.btn_search);
		mBtnBack = (Button) findViewById(R.id.nav_back);
		mBtnBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		// Only on first creation; after recreation the restored fragment is kept.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new CloudWordsFragment()).commit();
		}
		
		mBtnSearch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String keyword = mEditSearch.getText().toString();
				// Empty or all-space input is ignored; only spaces are stripped, so a keyword of "
				// " does nothing.
				if(keyword.equals("") || keyword.replace(" ", "").equals("")){	
				}else{
					// The window token comes from the focused view, so the keyboard is hidden only
					// when something has focus.
					if(SearchActivity.this.getCurrentFocus() != null){
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(SearchActivity.this.getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
					}
					
					doSearch();
				}
			}
		});
	}

	/**
	 * Skips the blank check done by the button, so an empty keyword still reaches doSearch.
	 */
	public void setKeyword(String keyword){
		mEditSearch.setText(keyword);
		doSearch();	
	}
	
	public void doSearch() {	
		String keyword = mEditSearch.getText().toString();
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
		// With no fragment in the container the search does nothing.
		if(fragment != null){
			if(fragment instanceof SearchMainFragment){
				SearchMainFragment df = (SearchMainFragment)fragment;
				df.doSearch(keyword);
			}else if(fragment instanceof CloudWordsFragment){
				DBSearchKeyword dbSearchKeyword = new DBSearchKeyword();
				dbSearchKeyword.keyword = keyword;
				// Milliseconds divided by 1000 and cast to int give whole seconds; for example
				// 1234567 ms becomes 1234.
				dbSearchKeyword.last_search_time = (int) (new Date().getTime()/ 1000);
				
				SSWallpaperApplication.getInstance().getDatabase().updateSearchKeyword(dbSearchKeyword);
				
				Bundle bundle = new Bundle();
				bundle.putString("keyword", keyword);
				
				SearchMainFragment searchMainFragment = new SearchMainFragment();
				searchMainFragment.setArguments(bundle);
				
				// After this replace the container holds SearchMainFragment, so later calls take
				// the first branch and skip the database write.
				getSupportFragmentManager().beginTransaction()
				.replace(R.id.container, searchMainFragment).commit();
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG); 
		MobclickAgent.onResume(this);	
	}	
}
