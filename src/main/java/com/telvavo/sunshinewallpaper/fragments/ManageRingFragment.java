/*
 * Lists rings stored in the app database in a swipe list and pages in 20 rows at a time as the
 * user scrolls near the end. Tapping a row's front view previews that ring with a MediaPlayer.
 * Loading waits for two conditions: the view must exist (isPrepared) and the fragment must be
 * visible. init checks for a null adapter, so its setup runs only once. mMediaPlayer, mISPlaying
 * and mPlayingPos together hold the player state. Tapping the playing row again stops the preview,
 * and closing that row or the track finishing resets the state and the play icons.
 */
package com.telvavo.sunshinewallpaper.fragments;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.telvavo.common.widgets.swipelistview.BaseSwipeListViewListener;
import com.telvavo.common.widgets.swipelistview.SwipeListView;
import com.telvavo.sunshinewallpaper.R;
import com.telvavo.sunshinewallpaper.adpaters.ManageRingAdapter;
import com.telvavo.sunshinewallpaper.core.SSWallpaperApplication;
import com.telvavo.sunshinewallpaper.models.db.DBRing;

import java.io.IOException;
import java.util.ArrayList;

public class ManageRingFragment extends BaseFragment {
	private SwipeListView mSwipeListView = null;
	private ManageRingAdapter mAdapter;
	private MediaPlayer mMediaPlayer = null;
	/**
	 * True only from the prepared callback until a stop, release or completion; a player that is
	 * still preparing leaves this false.
	 */
	private boolean mISPlaying = false;
	/**
	 * Adapter position of the ring being previewed, or -1 when none is.
	 */
	private int mPlayingPos = -1;
	/**
	 * 1-based number of the page the next loadData call reads.
	 */
	private int mPage = 1;
	private boolean isPrepared = false;
	/**
	 * Cleared once a page returns fewer than 20 rows, which stops further loads triggered by
	 * scrolling.
	 */
	private boolean mHavemore = true;
	/**
	 * Keeps onScroll from starting another load while one is running.
	 */
	private boolean isLoading = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_manage_ring, container, false);
		mSwipeListView = (SwipeListView) rootView.findViewById(R.id.swipe_listview);
		// Set before lazyLoad so its check can pass here if the fragment is already visible.
		isPrepared = true;
		lazyLoad();
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Leaving the screen ends the preview.
		if (mMediaPlayer != null) {
			if (mISPlaying) {
				mMediaPlayer.stop();
			}
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	@Override
	protected void lazyLoad() {
		// Both flags must hold; otherwise nothing is loaded in this call.
		if (isPrepared && isVisible) {
			init();
		}

	}

	private void init() {
		// The null-adapter check makes repeat lazyLoad calls harmless, so listener setup and the
		// first page happen once.
		if (mAdapter == null) {
			mSwipeListView.setChoiceMode(SwipeListView.CHOICE_MODE_NONE);

			mAdapter = new ManageRingAdapter(getActivity());
			mSwipeListView.setAdapter(mAdapter);
			initSwipeListView();
			loadData();
		}
	}

	private void loadData() {
		Log.i("mytest", "page:" + mPage);
		isLoading = true;
		int rp = 20;
		// Page n starts at row (n-1)*20; for example, page 3 reads rows 40 to 59.
		int start = (mPage - 1) * rp;
		Log.i("mytest", "start:" + start + "rp:" + rp);

		ArrayList<DBRing> items = SSWallpaperApplication.getInstance()
				.getDatabase()
				.getRingsList(start, rp);
		mAdapter.appendData(items);
		mAdapter.notifyDataSetChanged();
		mPage++;
		// A short page, including an empty one, means the last rows have been read.
		if (items.size() < 20) {
			mHavemore = false;
		}
		isLoading = false;
	}

	private void initSwipeListView() {
		mSwipeListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
			}

			@Override
			public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Loads when fewer than 2 rows remain below the visible ones. With 40 rows, first
				// visible 30 and 9 visible, 40-30-9 = 1 remains, so the next page is read.
				if (!isLoading && mHavemore && totalItemCount - firstVisibleItem - visibleItemCount < 2) {
					loadData();
				}
			}
		});

		mSwipeListView.setSwipeListViewListener(new BaseSwipeListViewListener() {
			@Override
			public void onOpened(int position, boolean toRight) {
			}

			@Override
			public void onClosed(int position, boolean fromRight) {
				// Closing the row being previewed stops playback and clears both the icon and the
				// adapter's play position.
				if (mISPlaying && mMediaPlayer != null && position == mPlayingPos) {
					mMediaPlayer.stop();
					mMediaPlayer.release();
					mMediaPlayer = null;
					mPlayingPos = -1;
					mISPlaying = false;
					setPlayerIconStatus(-1);
					mAdapter.setPlayPostion(-1);
				}
			}

			@Override
			public void onListChanged() {
			}

			@Override
			public void onMove(int position, float x) {
			}

			@Override
			public void onStartOpen(int position, int action, boolean right) {
				// Other open rows are closed first, so only one row is open at a time.
				mSwipeListView.closeOpenedItems();
				Log.d("swipe", String.format("onStartOpen %d - action %d", position, action));
			}

			@Override
			public void onStartClose(int position, boolean right) {
				Log.d("swipe", String.format("onStartClose %d", position));
			}

			@Override
			public void onClickFrontView(final int position) {
				// This row's icon is highlighted first. The else branch below clears it again if
				// the tap was on the row already playing.
				setPlayerIconStatus(position);

				mSwipeListView.closeOpenedItems();
				mSwipeListView.openAnimateRight(position);

				DBRing ring = mAdapter.getItem(position);
				// Any current player, playing or still preparing, is released before a new one is
				// created, so two rings never play at once.
				if (mMediaPlayer != null) {
					if (mISPlaying) {
						mMediaPlayer.stop();
					}
					mMediaPlayer.release();
					mMediaPlayer = null;
					mISPlaying = false;
				}
				// A tap on the playing row acts as a toggle: the release above has already stopped
				// it, and only the state is cleared. A tap on any other row starts a new preview
				// there.
				if (mPlayingPos != position) {
					mPlayingPos = position;
					mMediaPlayer = new MediaPlayer();
					try {
						mMediaPlayer.setDataSource(ring.localfile);
						// Playback begins in the prepared callback, which is also where mISPlaying
						// becomes true. A file that cannot be set is not prepared.
						mMediaPlayer.prepareAsync();
					} catch (IllegalArgumentException e) {
						Log.i("mytest", e.getMessage());
						e.printStackTrace();
					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

						@Override
						public void onPrepared(MediaPlayer mp) {
							mp.start();
							mISPlaying = true;
						}
					});
					initMediaPlayer();
				} else {
					mPlayingPos = -1;
					mISPlaying = false;
					setPlayerIconStatus(-1);
					mAdapter.setPlayPostion(-1);
				}
			}

			@Override
			public void onClickBackView(int position) {
				Log.d("mytest", String.format("onClickBackView %d", position));
			}

			@Override
			public void onDismiss(int[] reverseSortedPositions) {
				// Positions arrive in descending order, so each removal leaves the positions still
				// to be removed unchanged.
				for (int position : reverseSortedPositions) {
					mAdapter.removeData(position);
				}

				mAdapter.notifyDataSetChanged();
			}
		});
	}

	private void initMediaPlayer() {
		if (mMediaPlayer != null) {
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer arg0) {
					mPlayingPos = -1;
					mISPlaying = false;
					mMediaPlayer.release();
					setPlayerIconStatus(-1);
					mAdapter.setPlayPostion(-1);
				}
			});
		}
	}

	/**
	 * Stores the play position in the adapter and sets the play icon's selected state on each row
	 * on screen. Passing -1 deselects every visible icon.
	 */
	private void setPlayerIconStatus(int position) {
		mAdapter.setPlayPostion(position);
		// getChildAt counts from the first visible row, so child i shows adapter position
		// firstPosition + i. With first visible 5, position 7 selects child 2.
		int firstPosition = mSwipeListView.getFirstVisiblePosition();
		int lastPosition = mSwipeListView.getLastVisiblePosition();

		// Number of rows on screen; rows outside this range are not touched here.
		int visibility_count = lastPosition - firstPosition + 1;

		for (int i = 0; i < visibility_count; i++) {
			View v = mSwipeListView.getChildAt(i);
			if (v == null)
				continue;
			ImageView ivPlayImage = (ImageView) v.findViewById(R.id.iv_playstate);
			if (ivPlayImage == null)
				continue;
			ivPlayImage.setSelected((position - firstPosition == i));
		}
		Log.i("mytest", "visibility_count:" + visibility_count);
	}

}
