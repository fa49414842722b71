/*
 * Full-screen wallpaper browser. onCreate reads a JSON array string from the "wallpaper" extra and
 * a start index from "page", hands the parsed array to WallPaperPageAdapter and shows it in a
 * ViewPager opened at that index. onResume and onPause report page start and end, and session
 * resume and pause, to MobclickAgent under TAG.
 */
package com.telvavo.sunshinewallpaper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.telvavo.sunshinewallpaper.adpaters.WallPaperPageAdapter;
import com.telvavo.sunshinewallpaper.core.SSWallpaperService;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONException;

public class WallPaperActivity extends Activity {
	/**
	 * Used as the page name in the MobclickAgent page start and end calls.
	 */
	private static final String TAG = "WallPaperActivity";
	private Button mBtnNavBack = null;

	private ViewPager mPager =null;
	private WallPaperPageAdapter mAdapter = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wall_paper);

		this.initView();
		mPager = (ViewPager)this.findViewById(R.id.vPager);
		Bundle bundle = this.getIntent().getExtras();
		// If this string is not a valid JSON array, the exception is printed and no adapter is
		// set, so the pager stays empty.
		String jsonstring = bundle.getString("wallpaper");
		// getInt returns 0 when "page" is absent, so the pager then opens at the first item.
		int page = bundle.getInt("page");
		try {
			JSONArray jsonarray = new JSONArray(jsonstring);		
			mAdapter = new WallPaperPageAdapter(this);
			mAdapter.initJSONArray(jsonarray);		
			mPager.setAdapter(mAdapter);
			mPager.setCurrentItem(page);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void initView() {
		this.mBtnNavBack = (Button) findViewById(R.id.nav_back);
		this.mBtnNavBack.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	private void bindService(){
		Intent intent = new Intent(this, SSWallpaperService.class);
		this.startService(intent);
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
		// Page start is reported before the session resume here; onPause reports them in the
		// reverse order.
		MobclickAgent.onPageStart(TAG);
	    MobclickAgent.onResume(this);

		
	}
}
