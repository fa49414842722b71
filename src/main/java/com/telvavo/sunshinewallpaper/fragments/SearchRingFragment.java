/*
 * Searches ringtones by keyword, shows the results page by page in a swipe list, and plays a
 * preview of a tapped row. onCreateView finds the views and calls lazyLoad, which runs init only
 * once the fragment is both prepared and visible; init builds the adapter and sends the first
 * request, and the scroll listener asks for later pages near the list end. Each request goes
 * through loadData, guarded by isLoading, and its reply reaches HttpAction.doneAction, which
 * appends rows, advances mPage and decides whether the footer preloader stays. mMediaPlayer,
 * mISPlaying and mPlayingPos are shared by the tap, swipe-close, completion, search and destroy
 * paths, and doSearch resets paging and playback for a new keyword.
 */
package com.telvavo.sunshinewallpaper.fragments;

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
import com.telvavo.sunshinewallpaper.models.RingData;
import com.telvavo.sunshinewallpaper.utils.API;
import com.telvavo.sunshinewallpaper.utils.OSHttp;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchRingFragment extends BaseFragment {

    private SwipeListView mSwipeListView;
    private RingListAdapter mAdapter;

    /**
     * Null when no preview is playing or preparing; each path that ends a preview releases the
     * player and sets this back to null.
     */
    private MediaPlayer mMediaPlayer = null;
    /**
     * True only once onPrepared has started playback, so a player still preparing is released
     * without stop().
     */
    private boolean mISPlaying = false;
    /**
     * Adapter position of the row being previewed, or -1 for none; a tap on a row equal to this
     * value ends the preview.
     */
    private int mPlayingPos = -1;
    /**
     * Number of the next page to request, starting at 1; doneAction increments it only after a
     * status 1 reply.
     */
    private int mPage = 1;
    /**
     * Only one request runs at a time. HttpAction.doneAction clears this flag, and so does a new
     * search.
     */
    private boolean isLoading = false;
    /**
     * The request whose reply is awaited. A reply to an earlier one, made before a new search, is
     * dropped.
     */
    private OSAction mAction = null;
    /**
     * Whether the last reply reported further pages; while false the footer is detached and
     * scrolling sends no request.
     */
    private boolean mHavemore = true;
    /**
     * Set once onCreateView has found every view, so lazyLoad cannot reach init while the view
     * fields are still null.
     */
    private boolean isPrepared = false;
    private View mListViewFooter = null;
    private LinearLayout mLoadingView = null;
    private ImageView mLoadingImage = null;
    private TextView mLoadingText = null;
    private LinearLayout mNetErrorView = null;
    private TextView mRefreshText = null;
    private LinearLayout mNoDataView = null;
    /**
     * Taken from the "keyword" argument, then replaced by each doSearch call.
     */
    private String mKeyword = "";
    /**
     * Set by doSearch while the fragment is hidden, so the next visible pass through init sends
     * the deferred request.
     */
    private boolean isRefresh = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_search_ring, container, false);
        mListViewFooter = inflater.inflate(R.layout.listview_footer_preloader, null, false);
        mSwipeListView = (SwipeListView) rootView.findViewById(R.id.swipe_listview);

        mSwipeListView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);

        Bundle bundle = this.getArguments();
        // The fragment expects its arguments to carry the search keyword under "keyword".
        mKeyword = bundle.getString("keyword");

        // The footer is attached here, before init sets the adapter; older platform ListViews
        // accept footer views only before an adapter is set.
        initListViewFooter();
        initLoading(rootView);
        initNetError(rootView);

        mNoDataView = (LinearLayout) rootView.findViewById(R.id.no_data_switcher);

        isPrepared = true;
        // If the fragment is not visible yet, this call does nothing and the first load waits for
        // a later lazyLoad call.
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
        if(!isPrepared || !isVisible) {
            return;
        }

        init();
    }

    private void init()
    {
        // A null adapter marks the first visible pass: the list is set up and page 1 requested
        // once, and later passes load only when a search is pending.
        if(mAdapter ==null)
        {
            Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.loading);
            mLoadingImage.startAnimation(hyperspaceJumpAnimation);

            mAdapter = new RingListAdapter(getActivity());
            mSwipeListView.setAdapter(mAdapter);

            initSwipeListView();
            loadData();
        }else{
            if(isRefresh)
            {
                loadData();
            }
        }
        // Either branch has now loaded a deferred search, so later visible passes do not.
        isRefresh = false;
    }

    /**
     * Builds the request URL by putting the URL-encoded keyword in place of "{kw}" and appending
     * the page, e.g. keyword "red sky" on page 2 gives "...red+sky...&page=2". A call while a
     * request is pending does nothing.
     */
    private void loadData()
    {
        if(!isLoading){
            isLoading = true;
            String searchUrl = API.url_search_ring;
            searchUrl = searchUrl.replace("{kw}", URLEncoder.encode(mKeyword));
            searchUrl +="&page="+mPage;
            // Storing the new callback in mAction makes it the only one whose reply doneAction
            // accepts.
            mAction = new HttpAction();
            OSHttp.getUrl(searchUrl, mAction);
        }
    }


    private void initListViewFooter()
    {
        // The footer holds a spinning preloader that stays in view until a reply says there are no
        // more pages.
        ImageView preloader = (ImageView)mListViewFooter.findViewById(R.id.iv_preloader);
        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.loading);
        preloader.startAnimation(hyperspaceJumpAnimation);
        mSwipeListView.addFooterView(mListViewFooter);
    }


    private void initLoading(View rootView)
    {
        mLoadingView = (LinearLayout) rootView.findViewById(R.id.loading_switcher);
        mLoadingImage = (ImageView) rootView.findViewById(R.id.loading_imageview);
        mLoadingText = (TextView) rootView.findViewById(R.id.loading_message);
        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.loading);
        mLoadingImage.startAnimation(hyperspaceJumpAnimation);

    }

    private void initNetError(View rootView)
    {
        mNetErrorView = (LinearLayout) rootView.findViewById(R.id.net_error_switcher);
        mRefreshText = (TextView)rootView.findViewById(R.id.net_error_refresh);
        mRefreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retries with the current keyword and page after a failed first page.
                onRefresh();
            }
        });
    }

    private void initSwipeListView()
    {
        mSwipeListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads when fewer than two items remain below the visible ones; e.g. 20 items
                // with the first visible at 12 and 7 visible leaves 1, so the next page is
                // requested.
                if (mHavemore && !isLoading && totalItemCount - firstVisibleItem - visibleItemCount < 2) {
                    //加载更多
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
                // Closing a row stops playback only when it is the row being previewed; closing
                // any other row leaves the preview running.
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
                // Closing every open row first keeps at most one row open at a time.
                mSwipeListView.closeOpenedItems();
                Log.d("swipe", String.format("onStartOpen %d - action %d", position, action));
            }

            @Override
            public void onStartClose(int position, boolean right) {
                Log.d("swipe", String.format("onStartClose %d", position));
            }

            @Override
            public void onClickFrontView(final int position) {
                // The row's play icon is marked at once, before the audio has finished preparing.
                setPlayerIconStatus(position);
                mSwipeListView.closeOpenedItems();
                mSwipeListView.openAnimateRight(position);
                RingData ring = mAdapter.getItem(position);

                // Any current player, playing or still preparing, is released before choosing what
                // to do. This is how a second tap on the same row ends playback.
                if (mMediaPlayer != null)
                {
                    if (mISPlaying) {
                        mMediaPlayer.stop();
                    }
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                    mISPlaying = false;
                }

                // Tapping row 3 with nothing playing creates a player for row 3; tapping row 3
                // again finds it equal, so the else branch clears position and icons; tapping row
                // 5 instead replaces the row 3 player with a new one.
                if (mPlayingPos != position) {
                    mPlayingPos = position;
                    mMediaPlayer = new MediaPlayer();

                    try {
                        // remoteurl comes from the "url" field of the search reply.
                        mMediaPlayer.setDataSource(ring.remoteurl);
                        // Preparation runs asynchronously. Playback starts, and mISPlaying becomes
                        // true, only in onPrepared. A source that cannot be set is not prepared.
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

                    // Adds the completion handler that resets state when the clip ends.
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
                // Positions arrive in descending order, so removing each one leaves the indices
                // still to remove unchanged; e.g. [5, 2] removes row 5 before row 2.
                for (int position : reverseSortedPositions) {
                    mAdapter.removeData(position);
                }
                mAdapter.notifyDataSetChanged();
            }

        });
    }

    /**
     * When the clip plays to its end, the listener clears the playing position, releases the
     * player and deselects every play icon.
     */
    private void initMediaPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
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
     * Records the position in the adapter for rows bound later, then updates rows already on
     * screen. Child i shows adapter position firstPosition + i, so with rows 10 to 15 visible
     * there are 6 children and position 12 selects child 2; -1 matches no child and deselects them
     * all.
     */
    private void setPlayerIconStatus(int position)
    {
        mAdapter.setPlayPostion(position);

        int firstPosition = mSwipeListView.getFirstVisiblePosition();
        int lastPosition = mSwipeListView.getLastVisiblePosition();
        int visibility_count = lastPosition - firstPosition + 1;

        for (int i = 0; i < visibility_count; i++) {
            View v = mSwipeListView.getChildAt(i);
            // The footer row has no iv_playstate view, so the null check skips it.
            if (v != null) {
                ImageView ivPlayImage = (ImageView)v.findViewById(R.id.iv_playstate);
                if(ivPlayImage != null) {
                    ivPlayImage.setSelected((position - firstPosition) == i);
                }
            }
        }
        Log.i("mytest", "visibility_count:" + visibility_count);
    }


    /**
     * Starts a new search. It resets paging and playback, drops the reply of a request still
     * running and clears the list, then loads now if the fragment is visible; otherwise it defers
     * the load to the next visible pass.
     */
    public void doSearch(String kw)
    {
        mKeyword = kw;
        mPage = 1;
        mPlayingPos = -1;
        if (mMediaPlayer != null) {
            if (mISPlaying) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mISPlaying = false;
        mAction = null;
        isLoading = false;

        // An earlier reply may have detached the footer; a new keyword may have more pages, so it
        // is attached again.
        if(!mHavemore)
        {
            mSwipeListView.addFooterView(mListViewFooter);
            mHavemore = true;
        }

        // The loading view replaces the list until the first reply; doneAction makes the list
        // visible when rows arrive or shows the no-data view.
        mLoadingView.setVisibility(View.VISIBLE);
        mNoDataView.setVisibility(View.GONE);
        mSwipeListView.setVisibility(View.GONE);
        if(mAdapter!=null) {
            mAdapter.setPlayPostion(-1);
            mAdapter.clearAll();
            mAdapter.notifyDataSetChanged();
        }
        if(isVisible) {
            loadData();
        }else{
            isRefresh =true;
        }
    }


    /**
     * Shows the loading view and requests the current page again; loadData ignores the call while
     * a request is pending, so repeated taps do not send duplicates.
     */
    public void onRefresh()
    {
        mNetErrorView.setVisibility(View.GONE);
        mNoDataView.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);
        loadData();
    }



    /**
     * Callback handed to OSHttp.getUrl with each request; only doneAction does any work.
     */
    class HttpAction implements OSAction {

        @Override
        public Object willdoAction() {
            return null;
        }

        @Override
        public void doingAction(int rate) {

        }

        @Override
        public void doneAction(Object obj) {
            if (this != mAction) {
                return;
            }
            // Cleared before parsing, so a malformed reply still lets the next scroll or refresh
            // request again.
            isLoading = false;
            // A null reply or the text "-1" is handled as a failed request by the else branch
            // below.
            if (obj!= null && !obj.toString().equals("-1")) {
                try {
                    JSONObject json = new JSONObject(obj.toString());
                    int status = Integer.valueOf(json.getString("status"));
                    ArrayList<RingData> items = new ArrayList<>();
                    // Only a status 1 reply adds rows and advances the page, so a refused page is
                    // requested again next time.
                    if(status == 1) {
                        JSONArray array = json.getJSONArray("items");
                        int n = array.length();
                        mLoadingView.setVisibility(View.GONE);

                        // An empty page 1 shows the no-data view; an empty later page adds nothing
                        // and leaves the list as it is. E.g. page 1 with 0 items shows no-data,
                        // page 3 with 0 items does not.
                        if(n>0 || mPage >1) {
                            for(int i = 0;i<n;i++) {
                                mSwipeListView.setVisibility(View.VISIBLE);
                                JSONObject item = array.getJSONObject(i);
                                RingData one = new RingData();
                                // Numeric fields arrive as strings and are parsed with
                                // Integer.valueOf.
                                one.id = Integer.valueOf(item.getString("id"));
                                one.name = item.getString("name");
                                one.singer = item.getString("singer");
                                one.duration = Integer.valueOf(item.getString("duration"));
                                one.localurl = item.getString("path");
                                one.remoteurl = item.getString("url");
                                one.size = Integer.valueOf(item.getString("filesize"));
                                items.add(one);
                            }
                        }else{
                            mNoDataView.setVisibility(View.VISIBLE);
                        }
                        mPage++;
                    }
                    // "more" is read whatever the status. A missing key counts as no more pages.
                    int more = json.optInt("more");
                    mHavemore = more == 1 ?true:false;
                    if(!mHavemore)
                    {
                        mSwipeListView.removeFooterView(mListViewFooter);
                    }

                    // items stays empty when status is not 1, so nothing is appended then.
                    mAdapter.appendData(items);
                    mAdapter.notifyDataSetChanged();

                } catch (JSONException e) {
                    // Only a failure on the first page swaps to the error view; when later pages
                    // fail, the rows already shown stay.
                    if(mPage<=1) {
                        mNoDataView.setVisibility(View.GONE);
                        mLoadingView.setVisibility(View.GONE);
                        mNetErrorView.setVisibility(View.VISIBLE);
                    }
                    e.printStackTrace();
                }

                isLoading = false;
            } else
            {
                // As with a malformed reply, only a first-page failure shows the error view.
                if(mPage<=1) {
                    mNoDataView.setVisibility(View.GONE);
                    mLoadingView.setVisibility(View.GONE);
                    mNetErrorView.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
