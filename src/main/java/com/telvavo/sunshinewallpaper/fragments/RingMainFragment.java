/*
 * Shows ringtone classes as tabs and a paged, swipeable list of rings for the chosen class, where
 * tapping a row previews its ring. onCreateView draws tabs from a cached class-list JSON file if
 * one exists, and onResume fetches the class list again. HttpAction saves each valid answer but
 * draws it only when nothing was shown yet; parsing the first class calls onTagChanged, which
 * resets paging and calls loadData. RingHttpAction appends each page and advances mPage, and
 * scrolling near the end asks for the next page. One shared MediaPlayer is handled by row taps,
 * swipe-close, completion, tab change and onStop, which keep mPlayingPos, mISPlaying and the row
 * icons in step.
 */
package com.telvavo.sunshinewallpaper.fragments;

import android.app.Fragment;
import android.content.Context;
import android.media.MediaPlayer;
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
import android.widget.TextView;

import com.telvavo.common.utils.OSAction;
import com.telvavo.common.widgets.swipelistview.BaseSwipeListViewListener;
import com.telvavo.common.widgets.swipelistview.SwipeListView;
import com.telvavo.sunshinewallpaper.R;
import com.telvavo.sunshinewallpaper.adpaters.RingListAdapter;
import com.telvavo.sunshinewallpaper.models.RingClass;
import com.telvavo.sunshinewallpaper.models.RingData;
import com.telvavo.sunshinewallpaper.utils.API;
import com.telvavo.sunshinewallpaper.utils.OSHttp;
import com.telvavo.sunshinewallpaper.widgets.TabsLayout;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RingMainFragment extends Fragment {
    /**
     * Class tabs, filled by fillListView once the class JSON is parsed.
     */
    private TabsLayout mListView = null;
    private SwipeListView mSwipeListView = null;
    /**
     * Class-list JSON now on screen. Empty means nothing is drawn yet, which decides whether
     * HttpAction draws a fresh answer and whether it shows the error view.
     */
    private String mJson = "";

    private MediaPlayer mMediaPlayer = null;
    /**
     * True only after onPrepared has started playback; stays false while the player is still
     * preparing.
     */
    private boolean mISPlaying = false;
    /**
     * Adapter position of the row whose ring is preparing or playing, or -1 for none.
     */
    private int mPlayingPos = -1;
    private LinearLayout mLoadingView = null;
    private ImageView mLoadingImage = null;
    private TextView mLoadingText = null;

    private LinearLayout mNetErrorView = null;
    private TextView mRefreshText = null;

    private RingListAdapter mAdapter = null;
    /**
     * Next page to request for the current class; starts at 1 and goes up by one on each status-1
     * answer.
     */
    private int mPage = 1;
    /**
     * Class whose rings are listed; 0 means none chosen yet, so loadData does nothing and
     * onRefresh reloads the class list instead.
     */
    private int mClassid = 0;

    /**
     * Set while a page request is out, so onScroll does not send the same page twice.
     */
    private boolean isLoading = false;

    private View mListViewFooter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_ring, container, false);

        // The loading and error views must be bound before the cache is parsed, since fillListView
        // reaches onTagChanged, which shows the loading view.
        initLoading(rootView);
        initNetError(rootView);

        mListView = (TabsLayout) rootView.findViewById(R.id.listview_ringclass);
        mListView.setFragment(this);

        mSwipeListView = (SwipeListView) rootView.findViewById(R.id.swipe_listview);

        // Inflated with no parent; initListViewFooter adds it to mSwipeListView, so the list must
        // be bound first.
        mListViewFooter = inflater.inflate(R.layout.listview_footer_preloader, null, false);
        initListViewFooter();

        mSwipeListView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);

        // The adapter must exist before the cache is drawn, because onTagChanged clears it and
        // resets its play position.
        mAdapter = new RingListAdapter(getActivity());
        mSwipeListView.setAdapter(mAdapter);

        // getCache returns "" when no file exists, which skips drawing and leaves the loading view
        // up until the network answers.
        mJson = getCache();
        if(!mJson.equals("")) {
            fillListView(mJson);
        }

        initSwipeListView();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so a cached list is still refreshed on disk; it is drawn only if
        // nothing was drawn before.
        String url = API.url_rings_class_list;
        HttpAction action = new HttpAction();
        OSHttp.getUrl(url, action);

    }

    @Override
    public void onStop() {
        super.onStop();

        // The player is stopped only while flagged as playing, and released either way, so one
        // still preparing never starts later. The preview is not resumed: the next tap plays it.
        if(mMediaPlayer !=null ){
            if(mISPlaying) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mISPlaying = false;
        mPlayingPos = -1;
        // Clears the selected play icon on every visible row.
        setPlayerIconStatus(-1);
    }

    private void initLoading(View rootView) {
        mLoadingView = (LinearLayout) rootView.findViewById(R.id.loading_switcher);
        mLoadingImage = (ImageView) rootView.findViewById(R.id.loading_imageview);
        mLoadingText = (TextView) rootView.findViewById(R.id.loading_message);
        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.loading);
        mLoadingImage.startAnimation(hyperspaceJumpAnimation);
    }

    private void initNetError(View rootView) {
        mNetErrorView = (LinearLayout) rootView.findViewById(R.id.net_error_switcher);
        mRefreshText = (TextView) rootView.findViewById(R.id.net_error_refresh);

        mRefreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The retry text reloads the class list, or the current class, depending on
                // mClassid.
                onRefresh();

            }
        });
    }

    private void initListViewFooter() {
        ImageView preloader = (ImageView)mListViewFooter.findViewById(R.id.iv_preloader);
        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.loading);
        preloader.startAnimation(hyperspaceJumpAnimation);
        mSwipeListView.addFooterView(mListViewFooter);
    }

    /**
     * Switching class restarts paging at page 1, stops the ring being played, empties the list
     * and shows the loading view before the new class's first page is requested.
     */
    public void onTagChanged(int id) {
        mPage = 1;
        mLoadingView.setVisibility(View.VISIBLE);
        mSwipeListView.setVisibility(View.GONE);
        if(mMediaPlayer != null) {
            if(mISPlaying) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mISPlaying = false;
        mPlayingPos = -1;
        mAdapter.setPlayPostion(-1);
        mAdapter.clearAll();

        mClassid = id;
        // RingHttpAction keeps the id it was built with, so answers still arriving for the old
        // class are dropped.
        loadData();

    }

    private void loadData() {
        // With no class chosen there is nothing to page through, so no request is made.
        if(mClassid != 0) {
            isLoading = true;
            // Fills the URL template; for class 12 at page 3, "{id}" becomes "12" and "{page}"
            // becomes "3".
            String url = API.url_rings_list.replace("{id}", mClassid + "").replace("{page}", mPage + "");
            RingHttpAction action = new RingHttpAction(mClassid);
            OSHttp.getUrl(url, action);
        }
    }

    private void initSwipeListView() {
        mSwipeListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView listView, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads when fewer than two rows lie past the visible ones; totalItemCount counts
                // the footer row. With 20 items, first visible 12 and 7 visible, 20 - 12 - 7 = 1,
                // so the next page is requested.
                if (!isLoading && totalItemCount - firstVisibleItem - visibleItemCount < 2) {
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
                //stop the play
                if(mISPlaying && mMediaPlayer != null && position == mPlayingPos) {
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
                // Keeps at most one row open: any open row closes before another starts opening.
                mSwipeListView.closeOpenedItems();
                Log.d("swipe", String.format("onStartOpen %d - action %d", position, action));

            }

            @Override
            public void onStartClose(int position, boolean right) {
                Log.d("swipe", String.format("onStartClose %d", position));
            }

            @Override
            public void onClickFrontView(int position) {
                //switch the play button
                setPlayerIconStatus(position);

                mSwipeListView.closeOpenedItems();
                // The tapped row is opened to the right while its ring loads.
                mSwipeListView.openAnimateRight(position);

                RingData ring = mAdapter.getItem(position);

                // A player still preparing is released too, so it never starts alongside the next.
                if(mMediaPlayer != null) {
                    if(mISPlaying) {
                        mMediaPlayer.stop();
                    }
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                    mISPlaying = false;
                }

                // A tap on a different row starts its ring. A second tap on the same row only
                // stops it, since the old player was already released above.
                if(mPlayingPos != position) {
                    mPlayingPos = position;
                    // A fresh player for each ring; any old one was released just above.
                    mMediaPlayer = new MediaPlayer();
                    try {
                        mMediaPlayer.setDataSource(ring.remoteurl);
                        // mISPlaying becomes true only once preparation finishes, so a row still
                        // preparing is not yet treated as playing. A source that cannot be set is
                        // not prepared.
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
                    // Playback starts and the row counts as playing only once the stream is ready.
                    mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            mp.start();
                            mISPlaying = true;
                        }
                    });

                    // Adds the completion handler that resets state when the ring ends.
                    initMediaPlayer();

                } else {
                    // Same row tapped again: clear the play state and icons so the row reads as
                    // stopped.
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
                // Positions arrive in reverse sorted order, so removing higher indexes first keeps
                // the lower ones valid.
                for (int position : reverseSortedPositions) {
                    mAdapter.removeData(position);
                }
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    private void initMediaPlayer() {
        if(mMediaPlayer != null) {
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // A ring that plays to its end resets the position, the flag and every row
                    // icon, as a manual stop does.
                    mPlayingPos = -1;
                    mISPlaying = false;

                    if(mMediaPlayer != null) {
                        mMediaPlayer.release();
                    }

                    setPlayerIconStatus(-1);
                    mAdapter.setPlayPostion(-1);
                }
            });
        }
    }

    private void fillListView(String jsonstring) {
        JSONArray jsonarray = null;
        try {
            // Each element must be an object whose "id", "name" and "num" are strings; "id" and
            // "num" are parsed as ints.
            jsonarray = new JSONArray(jsonstring);
            int n = jsonarray.length();
            RingClass[] items = new RingClass[n];
            for(int i = 0; i < n; i++) {
                JSONObject json = jsonarray.getJSONObject(i);
                RingClass item = new RingClass();

                item.id = Integer.valueOf(json.getString("id"));
                item.name = json.getString("name");
                item.num = Integer.valueOf(json.getString("num"));

                items[i] = item;
                if(i == 0) { //如果是首个分类则加载其下的内容
                    onTagChanged(item.id);
                }
            }

            // Tabs are added only after every class parsed; a JSONException skips adding them.
            mListView.addTabs(items);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setPlayerIconStatus(int position) {
        mAdapter.setPlayPostion(position);
        // Child index i on screen is adapter position firstPosition + i. With first visible 5 and
        // position 7, only child 2 is selected; position -1 selects none.
        int firstPosition = mSwipeListView.getFirstVisiblePosition();
        int lastPosition = mSwipeListView.getLastVisiblePosition();
        int visibility_count = lastPosition - firstPosition + 1;
        for(int i = 0; i < visibility_count; i++) {
            View v = mSwipeListView.getChildAt(i);
            if(v != null) {
                ImageView ivPlayImage = (ImageView) v.findViewById(R.id.iv_playstate);
                if(ivPlayImage != null) {
                    ivPlayImage.setSelected((position - firstPosition) == i);
                }
            }
        }

        Log.i("mytest", "visibility_count:" + visibility_count);
    }

    private class HttpAction implements OSAction {

        @Override
        public Object willdoAction() {
            return null;
        }

        @Override
        public void doneAction(Object result) {
            // No activity means the fragment is detached, so the answer is ignored.
            if(RingMainFragment.this.getActivity() != null) {
                // A null result or the string "-1" counts as a failed request.
                if(result != null && !result.toString().equals("-1")) {
                    saveCache(result.toString());
                    // Empty only when no cache was drawn, so a refreshed list is saved but not
                    // redrawn over one already shown.
                    if(mJson.equals("")) {
                        mJson = result.toString();
                        fillListView(result.toString());
                    }

                } else if(mJson.equals("")) {
                    // A failed refresh keeps a cached class list on screen.
                    mLoadingView.setVisibility(View.GONE);
                    mNetErrorView.setVisibility(View.VISIBLE);
                }
            }

        }

        @Override
        public void doingAction(int progress) {

        }
    }

    private void saveCache(String json) {
        // Kept in app-private storage; MODE_PRIVATE replaces the file on each save.
        String filename = "ringclass.dat";
        try {
            FileOutputStream outputStream = getActivity().openFileOutput(filename, Context.MODE_PRIVATE);
            outputStream.write(json.getBytes());
            outputStream.flush();
            outputStream.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private String getCache() {
        String filename = "ringclass.dat";
        try {
            FileInputStream inputStream = getActivity().openFileInput(filename);
            // Reads in 1024-byte chunks and decodes with the platform default charset, the same
            // one saveCache encodes with.
            byte[] bytes = new byte[1024];
            ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
            int len;
            while((len = inputStream.read(bytes)) != -1) {
                arrayOutputStream.write(bytes, 0, len);
            }
            inputStream.close();
            arrayOutputStream.close();

            return new String(arrayOutputStream.toByteArray());

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A missing or unreadable file yields "", which onCreateView takes as no cache.
        return "";
    }

    private class RingHttpAction implements OSAction {
        private int clsid = -1;
        public RingHttpAction(int classid) {
            clsid = classid;
        }
        @Override
        public Object willdoAction() {
            return null;
        }

        @Override
        public void doneAction(Object result) {
            // Drops answers for a class the user has already left.
            if(clsid == mClassid) {
                if (result != null && !result.toString().equals("-1")) {
                    try {
                        JSONObject json = new JSONObject(result.toString());
                        int status = Integer.valueOf(json.getString("status"));

                        ArrayList<RingData> items = new ArrayList<RingData>();

                        // Any other status appends an empty list and leaves mPage where it is.
                        if(status == 1) {
                            mPage++;

                            JSONArray array = json.getJSONArray("items");

                            int n = array.length();
                            for (int i = 0; i < n; i++) {

                                // The list replaces the loading view only when the page holds at
                                // least one item.
                                mLoadingView.setVisibility(View.GONE);
                                mSwipeListView.setVisibility(View.VISIBLE);

                                JSONObject item = array.getJSONObject(i);
                                RingData one = new RingData();
                                one.id = Integer.valueOf(item.getString("id"));
                                one.name = item.getString("name");
                                one.singer = item.getString("singer");
                                one.duration = Integer.valueOf(item.getString("duration"));
                                one.localurl = item.getString("path");
                                one.remoteurl = item.getString("url");
                                one.size = Integer.valueOf(item.getString("filesize"));

                                items.add(one);
                            }
                        }

                            // Appended after the previous pages, so the list grows page by page.
                            mAdapter.appendData(items);
                            mAdapter.notifyDataSetChanged();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Cleared once an answer is handled, so scrolling can request the next page.
                    isLoading = false;

                } else {
                    // The error view appears only while the first page is being loaded; a later
                    // page that fails leaves the loaded rows on screen.
                    if (mPage <= 1) {
                        mLoadingView.setVisibility(View.GONE);
                        mNetErrorView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        @Override
        public void doingAction(int progress) {

        }
    }

    /**
     * Hides the error view, shows the loading view and repeats whichever request fits the current
     * state.
     */
    public void onRefresh() {
        mNetErrorView.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);

        if(mClassid == 0) {
            String url = API.url_rings_class_list;
            HttpAction action = new HttpAction();
            OSHttp.getUrl(url, action);
        } else {
            loadData();
        }
    }
}
