/*
 * Searches wallpapers by keyword and shows the results in a paged list. onCreateView finds the
 * views, attaches the footer preloader and calls lazyLoad, which runs init only once the fragment
 * is prepared and visible; init installs the scroll listener, creates the adapter and requests
 * page 1. loadData sends one request at a time and records its callback in mAction, and
 * HttpAction.doneAction appends the reply's items as JSON, sets the adapter on the list the first
 * time rows arrive and advances mPage. doSearch clears results and paging for a new keyword,
 * loading at once or on the next visible pass.
 */
package com.telvavo.sunshinewallpaper.fragments;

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
import android.widget.ListView;
import android.widget.TextView;

import com.telvavo.common.utils.OSAction;
import com.telvavo.sunshinewallpaper.R;
import com.telvavo.sunshinewallpaper.adpaters.FavWallPaperAdapter;
import com.telvavo.sunshinewallpaper.core.SSWallpaperApplication;
import com.telvavo.sunshinewallpaper.utils.API;
import com.telvavo.sunshinewallpaper.utils.OSHttp;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchWallpaperFragment extends BaseFragment {

    private ListView mListView = null;
    private FavWallPaperAdapter mAdapter = null;
    /**
     * Number of the next page to request, starting at 1; it advances only after a status 1 reply.
     */
    private int mPage = 1;
    private boolean isLoading = false;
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
    private String mKeyword = "";
    /**
     * Set by doSearch while the fragment is hidden, so the next visible pass through init sends
     * the deferred request.
     */
    private boolean isRefresh = false;
    // The request whose reply is awaited; a reply to one made before a new search is dropped.
    private OSAction mAction = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_search_wallpaper, container, false);


        mListView = (ListView) rootView.findViewById(R.id.search_listview);

        mListViewFooter = inflater.inflate(R.layout.listview_footer_preloader, null, false);

        mLoadingView = (LinearLayout) rootView.findViewById(R.id.loading_switcher);
        mLoadingImage = (ImageView) rootView.findViewById(R.id.loading_imageview);
        mLoadingText = (TextView) rootView.findViewById(R.id.loading_message);

        initNetError(rootView);

        mNoDataView = (LinearLayout)rootView.findViewById(R.id.no_data_switcher);

        Bundle bundle = this.getArguments();
        mKeyword = bundle.getString("keyword");

        isPrepared = true;

        // Attaches the footer while the list still has no adapter; the adapter is set only in
        // doneAction.
        initListViewFooter();
        lazyLoad();

        return rootView;
    }



    @Override
    protected void lazyLoad() {
        if(!isPrepared || !isVisible) {
            return;
        }
        init();
    }

    private void initNetError(View rootView)
    {
        mNetErrorView = (LinearLayout) rootView.findViewById(R.id.net_error_switcher);
        mRefreshText = (TextView)rootView.findViewById(R.id.net_error_refresh);
        mRefreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRefresh();
            }
        });
    }

    private void init()
    {
        if(mAdapter == null) {
            Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.loading);
            mLoadingImage.startAnimation(hyperspaceJumpAnimation);
            mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount,
                                     int totalItemCount) {
                    // Uses child 1 when more than one child is visible, otherwise child 0, and
                    // measures how far the list's bottom edge lies below that child's bottom.
                    int lastItemId = visibleItemCount <= 1 ? 0 : 1;
                    View lastItemView = listView.getChildAt(lastItemId);

                    if (null != lastItemView) {
                        int remainHeight = listView.getHeight() - lastItemView.getBottom();
                        // Loads only when the last item is on screen and that child ends less than
                        // 100 px below the list; e.g. height 800 with child bottom 850 gives -50
                        // and loads, bottom 950 gives -150 and does not.
                        if (mHavemore && !isLoading
                                && totalItemCount == firstVisibleItem + visibleItemCount
                                && remainHeight > -100) {
                            loadData();
                        }
                    }
                }
            });

            // The adapter is created here but set on the list only once a reply brings rows.
            mAdapter = new FavWallPaperAdapter(getActivity());


            loadData();
        }
        else{
            if(isRefresh)
            {
                isRefresh = false;
                loadData();
            }
        }
    }

    private void initListViewFooter()
    {
        ImageView preloader = (ImageView)mListViewFooter.findViewById(R.id.iv_preloader);
        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.loading);
        preloader.startAnimation(hyperspaceJumpAnimation);

        mListView.addFooterView(mListViewFooter);
    }

    /**
     * Builds the URL with the URL-encoded keyword in place of "{kw}", then the page and the width
     * reported by the application object, e.g. "&page=2&width=1080". A call while a request is
     * pending does nothing.
     */
    private void loadData()
    {
        if(!isLoading){
            isLoading = true;

            String searchUrl = API.url_search_wallpaper;
            searchUrl = searchUrl.replace("{kw}", URLEncoder.encode(mKeyword));
            searchUrl +="&page="+mPage+"&width="+ SSWallpaperApplication.getInstance().getWidth();
            mAction = new HttpAction();
            OSHttp.getUrl(searchUrl, mAction);
        }
    }

    /**
     * Starts a new search: it resets paging, drops the pending reply, clears the list and loads
     * now if visible, otherwise on the next visible pass.
     */
    public void doSearch(String kw)
    {
        mKeyword = kw;
        mPage = 1;
        // A request of the previous search still on its way no longer holds this one back.
        mAction = null;
        isLoading = false;

        // An earlier reply may have detached the footer; a new keyword may have more pages, so it
        // is attached again.
        if(!mHavemore)
        {
            mListView.addFooterView(mListViewFooter);
            mHavemore = true;
        }

        mLoadingView.setVisibility(View.VISIBLE);
        mNoDataView.setVisibility(View.GONE);
        mListView.setVisibility(View.GONE);
        // The adapter is still null if the fragment has never been visible, and then there is
        // nothing to clear.
        if(mAdapter!=null) {
            mAdapter.clearAll();
            mAdapter.notifyDataSetChanged();
        }
        if(isVisible) {
            loadData();
        }else{
            isRefresh = true;
        }

    }

    /**
     * Shows the loading view and requests the current page again; loadData ignores the call while
     * a request is pending.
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
                    if(status == 1) {
                        mLoadingView.setVisibility(View.GONE);
                        JSONArray array = json.getJSONArray("items");
                        int n = array.length();
                        // An empty page 1 shows the no-data view; an empty later page appends
                        // nothing and leaves the list shown.
                        if(n>0 || mPage >1) {
                            mListView.setVisibility(View.VISIBLE);
                            mAdapter.appendJsonArray(json.getJSONArray("items"));

                            // The first page with rows sets the adapter on the list; later pages
                            // only notify it of the appended rows.
                            if(mListView.getAdapter()==null)
                            {
                                mListView.setAdapter(mAdapter);
                            }else{
                                mAdapter.notifyDataSetChanged();
                            }

                        }else{
                            mNoDataView.setVisibility(View.VISIBLE);
                            mListView.setVisibility(View.GONE);
                        }
                        mPage++;
                    }else{
                        // A refused page 1 shows the error view, as a failed request does.
                        if(mPage<=1) {
                            mNoDataView.setVisibility(View.GONE);
                            mLoadingView.setVisibility(View.GONE);
                            mNetErrorView.setVisibility(View.VISIBLE);
                        }
                        Log.i("mytest", json.getString("msg"));
                    }

                    // Unlike "status", "more" is read after either branch; if the key is absent,
                    // getString throws and the catch below handles the reply as a failure.
                    int more = Integer.valueOf(json.getString("more"));
                    mHavemore = more == 1 ?true:false;
                    if(!mHavemore)
                    {
                        mListView.removeFooterView(mListViewFooter);
                    }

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
            } else
            {
                if(mPage<=1) {
                    mNoDataView.setVisibility(View.GONE);
                    mLoadingView.setVisibility(View.GONE);
                    mNetErrorView.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
