/*
 * Shows a two-page ViewPager, wallpapers at index 0 and rings at index 1, with two buttons acting
 * as tabs, plus back and settings buttons. The buttons' selected state stays in sync from both
 * sides. A button click calls onTabChanged and then moves the pager, and a swipe reaches
 * onTabChanged through the page-change listener. The page indexes follow the order of
 * mFragmentList.
 */
package com.telvavo.sunshinewallpaper;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.telvavo.sunshinewallpaper.adpaters.SearchFragmentAdapter;
import com.telvavo.sunshinewallpaper.fragments.ManageRingFragment;
import com.telvavo.sunshinewallpaper.fragments.ManageWallpaperFragment;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class ManageActivity extends FragmentActivity{
	private static final String TAG = "ManageActivity";
	
	private ViewPager mViewPager = null;
	
	private ArrayList<Fragment> mFragmentList;
	private Button mBtnWallpaper = null;
	private Button mBtnRing = null;
	private Button mBtnBack = null;
	private Button mBtnSetting = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manage);
		
		mBtnBack = (Button)findViewById(R.id.nav_back);
		mBtnSetting = (Button)findViewById(R.id.nav_setting);
		
		mBtnBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mBtnSetting.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(ManageActivity.this, SettingActivity.class);
				startActivity(intent);
			}
		});
		
		mViewPager = (ViewPager) findViewById(R.id.vPager);
		mBtnWallpaper = (Button) findViewById(R.id.btn_wallpaper);
		mBtnRing = (Button) findViewById(R.id.btn_ring);

		mBtnWallpaper.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// setCurrentItem also fires onPageSelected when the page really changes, which
				// sets the same state again.
				onTabChanged(0);
				mViewPager.setCurrentItem(0);
			}
		});
		
		mBtnRing.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onTabChanged(1);
				mViewPager.setCurrentItem(1);
			}
		});
		initViewPager();
	}
	
	/**
	 * Any position other than 0 selects the ring button, so only 0 and 1 are meaningful.
	 */
	private void onTabChanged(int position)
	{
		if(position == 0){
			mBtnWallpaper.setSelected(true);
			mBtnRing.setSelected(false);
		}else{
			mBtnWallpaper.setSelected(false);
			mBtnRing.setSelected(true);
		}
			
	}

	private void initViewPager() {
		mFragmentList = new ArrayList<Fragment>();
		// The order added here sets the page indexes that the buttons and onTabChanged assume.
		mFragmentList.add(new ManageWallpaperFragment());
		mFragmentList.add(new ManageRingFragment());
				
		mViewPager.setAdapter(new SearchFragmentAdapter(
				getSupportFragmentManager(), mFragmentList));
		
		// The listener is attached only afterwards, so the first page's button state is set by
		// hand.
		onTabChanged(0);
		mViewPager.setCurrentItem(0);
		
		mViewPager.setOnPageChangeListener(new OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position)
			{
				ManageActivity.this.onTabChanged(position);
			}
			
			@Override
			public void onPageScrolled(int position,
					float positionOffset, int positionOffsetPixels)
			{
			}
			
			@Override
			public void onPageScrollStateChanged(int state)
			{
			}
		});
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
