/*
 * Shows search results on two pages, wallpapers and rings, in a ViewPager, with two buttons acting
 * as its tabs. Both pages get the keyword this fragment was given, and a button tap or a swipe
 * both keep the selected button in step with the shown page. doSearch hands a new keyword to the
 * adapter and stores it in the app database with the search time in seconds.
 */
package com.telvavo.sunshinewallpaper.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.telvavo.sunshinewallpaper.R;
import com.telvavo.sunshinewallpaper.adpaters.SearchFragmentAdapter;
import com.telvavo.sunshinewallpaper.core.SSWallpaperApplication;
import com.telvavo.sunshinewallpaper.models.db.DBSearchKeyword;

import java.util.ArrayList;
import java.util.Date;

public class SearchMainFragment extends Fragment {
    private String mKeyword = "";
    private ViewPager mViewPager = null;
    private ArrayList<Fragment> mFragmentList = null;

    private SearchFragmentAdapter mAdapter = null;

    private Button mBtnWallpaper = null;
    private Button mBtnRing = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_search_main, container, false);

        mViewPager = (ViewPager)rootView.findViewById(R.id.vPager);

        mBtnWallpaper = (Button)rootView.findViewById(R.id.btn_wallpaper);
        mBtnRing = (Button)rootView.findViewById(R.id.btn_ring);

        mBtnWallpaper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTabChanged(0);
                mViewPager.setCurrentItem(0);
            }
        });
        mBtnRing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTabChanged(1);
                mViewPager.setCurrentItem(1);
            }
        });

        // The arguments must hold "keyword"; it is read before initViewPager passes it on to both
        // pages.
        mKeyword = getArguments().getString("keyword");

        // Marks the wallpaper button selected, matching the page set right after the pager is
        // built.
        onTabChanged(0);

        initViewPager();
        mViewPager.setCurrentItem(0);

        return rootView;
    }

    private void onTabChanged(int position) {
        if(position == 0) {
            mBtnWallpaper.setSelected(true);
            mBtnRing.setSelected(false);
        } else {
            mBtnWallpaper.setSelected(false);
            mBtnRing.setSelected(true);
        }
    }

    private void initViewPager() {
        // One Bundle is shared by both pages, so each starts with the same keyword.
        Bundle args = new Bundle();
        args.putString("keyword", mKeyword);

        mFragmentList = new ArrayList<Fragment>();

        SearchWallpaperFragment wallpaperFragment = new SearchWallpaperFragment();
        wallpaperFragment.setArguments(args);
        mFragmentList.add(wallpaperFragment);

        SearchRingFragment ringFragment = new SearchRingFragment();
        ringFragment.setArguments(args);
        mFragmentList.add(ringFragment);

        // The child fragment manager is used because the pages are nested inside this fragment.
        mAdapter = new SearchFragmentAdapter(getChildFragmentManager(), mFragmentList);
        mViewPager.setAdapter(mAdapter);
        // A swipe to the other page marks its button, as a tap on the button does.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onTabChanged(position);
            }
        });
    }

    /**
     * Needs onCreateView to have run first, since it is what creates mAdapter.
     */
    public void doSearch(String keyword) {
        mAdapter.doSearch(keyword);
        DBSearchKeyword item = new DBSearchKeyword();
        item.keyword = keyword;
        // Milliseconds since the epoch, divided by 1000 and cast to int seconds.
        item.last_search_time = (int) (new Date().getTime() / 1000);

        SSWallpaperApplication.getInstance().getDatabase().updateSearchKeyword(item);
    }
}
