/*
 * Hosts a three-tab home screen in which tab buttons swap child fragments inside one container.
 * All button clicks go to onTagItemChange. It recolours the buttons, hides every child created so
 * far, then adds the chosen child the first time or shows it again later. FragmentHolder keeps one
 * instance per tab, so each child is created at most once per HomeMainFragment and later switches
 * only toggle visibility. Tag_showid records the selected button id and ends repeat clicks on the
 * same tab early.
 */
package com.telvavo.sunshinewallpaper.fragments;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvavo.sunshinewallpaper.R;

public class HomeMainFragment extends Fragment {
	private TextView mBtnNew = null;
	private TextView mBtnFav = null;
	private TextView mBtnAlbum = null;
	/**
	 * Id of the selected tab button. It starts at the main tab, matching the child onResume adds,
	 * so a first click on that tab does nothing.
	 */
	private int Tag_showid = R.id.home_tag_main;
	/**
	 * Holds the children, created lazily. A null field means that tab's child has never been added
	 * to the container.
	 */
	private FragmentHolder holder = new FragmentHolder();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_home, container, false);
		mBtnNew = (TextView) rootView.findViewById(R.id.home_tag_main);
		mBtnFav = (TextView) rootView.findViewById(R.id.home_tag_fav);
		mBtnAlbum = (TextView) rootView.findViewById(R.id.home_tag_album);

		// All three buttons share one handler, and the clicked view's id decides the tab.
		mBtnNew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onTagItemChange(arg0);
			}
		});
		mBtnFav.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onTagItemChange(arg0);
			}
		});
		mBtnAlbum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onTagItemChange(arg0);
			}
		});
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Index 1 is the only case onTagChanged handles. It puts the main child into the container
		// when none exists yet.
		onTagChanged(1);
	}

	/**
	 * 根据点击的标签切换页面
	 */
	private void onTagChanged(int index) {
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		switch (index) {
		case 1:
			if (holder.new_fragment == null){
				holder.new_fragment = new NewChildFragment();
				transaction.add(R.id.child_container, holder.new_fragment).commit();
			}else{
				transaction.show(holder.new_fragment);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * One slot per tab child. The switch in onTagItemChange fills the slots and hideAllFragments
	 * reads them.
	 */
	private class FragmentHolder {
		NewChildFragment new_fragment;
		FavChildFragment fav_fragment;
		AlbumChildFragment album_fragment;
	}

	private void onTagItemChange(View btn) {
		TextView button = (TextView) btn;
		int id = button.getId();
		// A click on the tab already shown returns before any colour or fragment work.
		if (Tag_showid == id) {
			return;
		} else {
			Tag_showid = id;
		}
		Resources resource = getResources();
		int color = resource.getColor(R.color.bottom_menu_text_color);
		int light_color = resource.getColor(R.color.white);

		// Every button is reset to the normal colour and then only the clicked one is set to
		// white, so exactly one appears highlighted.
		mBtnNew.setTextColor(color);
		mBtnFav.setTextColor(color);
		mBtnAlbum.setTextColor(color);
		button.setTextColor(light_color);

		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		// Hiding everything first, in the same transaction, leaves only the selected child visible
		// after commit. For example, going from fav to album hides main and fav and then adds
		// album.
		hideAllFragments(transaction);
		switch (id) {
		case R.id.home_tag_main:
			if (holder.new_fragment == null){
				holder.new_fragment = new NewChildFragment();
				transaction.add(R.id.child_container, holder.new_fragment);
			}else{
				transaction.show(holder.new_fragment);
			}
			break;
		case R.id.home_tag_fav:
			if (holder.fav_fragment == null){
				holder.fav_fragment = new FavChildFragment();
				transaction.add(R.id.child_container, holder.fav_fragment);
			}else{
				transaction.show(holder.fav_fragment);
			}
			break;
		case R.id.home_tag_album:
			if (holder.album_fragment == null){
				holder.album_fragment = new AlbumChildFragment();
				transaction.add(R.id.child_container, holder.album_fragment);
			}else{
				transaction.show(holder.album_fragment);
			}
			break;
		default:
			break;
		}
		// The hides and the add or show are applied together by this single commit.
		transaction.commit();
	}

	/**
	 * 隐藏所有的 Fragment
	 */
	private void hideAllFragments(FragmentTransaction transaction) {
		// Only children that exist are hidden; a tab never visited still has a null slot.
		if (holder.new_fragment != null)
			transaction.hide(holder.new_fragment);
		if (holder.fav_fragment != null)
			transaction.hide(holder.fav_fragment);
		if (holder.album_fragment != null)
			transaction.hide(holder.album_fragment);
	}
}
