/*
 * Pager adapter over a caller-supplied fragment list, held by reference rather than copied.
 * getItem and getCount read that list directly. doSearch forwards one key to every
 * SearchWallpaperFragment and SearchRingFragment in it and skips fragments of any other type. A
 * null list makes doSearch do nothing.
 */
package com.telvavo.sunshinewallpaper.adpaters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.telvavo.sunshinewallpaper.fragments.SearchRingFragment;
import com.telvavo.sunshinewallpaper.fragments.SearchWallpaperFragment;

import java.util.ArrayList;

public class SearchFragmentAdapter extends FragmentPagerAdapter {

    private ArrayList<Fragment> mFragmentList = null;

    public SearchFragmentAdapter(FragmentManager fm, ArrayList<Fragment> fragmentlist) {
        super(fm);
        mFragmentList = fragmentlist;
    }

    public void doSearch(String key) {
        if (mFragmentList != null) {
            int n = mFragmentList.size();
            for (int i = 0; i < n; i++) {
                Fragment fragment = mFragmentList.get(i);
                if (fragment instanceof SearchWallpaperFragment) {
                    ((SearchWallpaperFragment) fragment).doSearch(key);
                } else if (fragment instanceof SearchRingFragment) {
                    ((SearchRingFragment) fragment).doSearch(key);
                }
            }
        }
    }

    @Override
    public Fragment getItem(int position) {
        return mFragmentList.get(position);
    }

    @Override
    public int getCount() {
        return mFragmentList.size();
    }

}
