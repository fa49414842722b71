/*
 * lazyLoad runs every time the page becomes visible, not just once. It may run before the view
 * exists, because the hint can arrive before onCreateView.
 */
package com.telvavo.sunshinewallpaper.fragments;

import android.support.v4.app.Fragment;

/**
 * Fragment of a ViewPager that loads its data only once it is shown.
 */
public abstract class BaseFragment extends Fragment {
	protected boolean isVisible;

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		isVisible = isVisibleToUser;
		if (isVisibleToUser) {
			lazyLoad();
		}
	}

	protected abstract void lazyLoad();
}
