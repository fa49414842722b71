/*
 * Shows a paged list of wallpapers for one category, whose id and name arrive as JSON in the
 * "classinfo" intent extra. onCreate finds the views, adds a preloader footer and parses the
 * category, and onResume starts the first request; scrolling near the bottom starts later ones.
 * loadHttpData builds the page URL from mClassId and mPage and hands a HttpAction to OSHttp. Its
 * doneAction clears isLoading, appends items to the shared adapter, advances mPage and drops the
 * footer once a page comes back empty. The scroll and resume paths both check isLoading, and the
 * error view with its retry text appears only when nothing has loaded yet.
 */
package com.telvavo.sunshinewallpaper;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telvavo.common.utils.OSAction;
import com.telvavo.sunshinewallpaper.adpaters.FavWallPaperAdapter;
import com.telvavo.sunshinewallpaper.core.SSWallpaperApplication;
import com.telvavo.sunshinewallpaper.utils.API;
import com.telvavo.sunshinewallpaper.utils.OSHttp;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class WallPaperListActivity extends Activity {

    /**
     * Page name passed to MobclickAgent, started in onResume and ended in onPause.
     */
    private static final String TAG = "WallPaperListActivity";

    private ListView mListView = null;
    private Button mNavBack = null;
    private TextView mTVClassName = null;
    /**
     * Shared by every page: each successful reply appends to it, and it is attached to the list on
     * the first such reply only.
     */
    private FavWallPaperAdapter mAdapter = null;

    /**
     * 页码
     */
    private int mPage = 1;
    /**
     * 用来判断是否在加载数据
     */
    private boolean isLoading = false;

    /**
     * 是否有更多
     */
    private boolean isHasMore = true;

    /**
     * 分类ID
     */
    private int mClassId = 0;
    /**
     * 分类名称
     */
    private String mClassName = "";



    /**
     * 加载Loading
     */
    private LinearLayout mLoadingView = null;
    /**
     * Carries the loading animation started in initLoading.
     */
    private ImageView mLoadingImage = null;
    private TextView mLoadingText = null;

    /**
     * 网络断开
     */
    private LinearLayout mNetErrorView = null;
    /**
     * Tapping it calls onRefresh to ask for the same page again.
     */
    private TextView mRefreshText = null;

    //ListViewFooter
    private View mListViewFooter = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wall_paper_list);

        mListView = (ListView) findViewById(R.id.listView);

        // Inflated with no parent so it can be added as a list footer; it must exist before
        // initListViewFooter, which reads it.
        mListViewFooter = getLayoutInflater().inflate(R.layout.listview_footer_preloader, null, false);
        initListViewFooter();

        mNavBack = (Button) findViewById(R.id.nav_back);
        mTVClassName = (TextView) findViewById(R.id.tv_class_name);


        //设置OnScrollListener监听ListView滚动事件
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                View lastItem;
                // Takes the second visible child when there are two or more, otherwise the first;
                // only its bottom edge is used below.
                if (visibleItemCount>1){
                    lastItem = listView.getChildAt(1);
                }else{
                    lastItem = listView.getChildAt(0);
                }

                // No children yet, as before the first reply, leaves nothing to measure.
                if (lastItem == null) {
                    return;
                }

                // Positive while that child ends inside the list, negative by how far it reaches
                // below it; a 1000 px list whose child ends at 1060 gives -60.
                int increaseNum=listView.getHeight()-lastItem.getBottom();


                // Fetches only while pages remain, when no request is in flight, the last adapter
                // position (the footer counts) is visible, and the measured child ends less than
                // 100 px below the list.
                if(isHasMore&&!isLoading&&(totalItemCount == (firstVisibleItem + visibleItemCount))&&increaseNum>-100){
                    // Set here as well as in loadHttpData so further scroll events during this
                    // call cannot start a second request.
                    isLoading=true;
                    loadHttpData();
                }
            }
        });

        mNavBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WallPaperListActivity.this.finish();
            }
        });

        mAdapter = new FavWallPaperAdapter(this);

        // Expects JSON with string fields "id" and "name"; on a JSONException the stack trace is
        // printed and mClassId stays 0 with an empty title.
        String classInfoJSON = this.getIntent().getExtras().getString("classinfo");

        try{

            JSONObject classInfo=new JSONObject(classInfoJSON);
            mClassId = Integer.valueOf(classInfo.getString("id"));
            mClassName = classInfo.getString("name");

            mTVClassName.setText(mClassName);

        }catch(JSONException e){
            e.printStackTrace();
        }

        // Both run before onResume's first request, so doneAction finds the loading and error
        // views set.
        initLoading();
        initNetError();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only the first, unless a page is in flight or the last page
        // has come. mPage is kept, so the call asks for the page after the last one loaded.
        if (isHasMore && !isLoading) {
            loadHttpData();
        }
        MobclickAgent.onPageStart(TAG);
        MobclickAgent.onResume(this);
    }


    private void initLoading(){
        mLoadingView = (LinearLayout)findViewById(R.id.loading_switcher);
        mLoadingImage = (ImageView)findViewById(R.id.loading_imageview);
        mLoadingText = (TextView)findViewById(R.id.loading_message);

        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(this, R.anim.loading);
        mLoadingImage.startAnimation(hyperspaceJumpAnimation);
    }


    private void initNetError(){
        mNetErrorView = (LinearLayout)findViewById(R.id.net_error_switcher);
        mRefreshText = (TextView)findViewById(R.id.net_error_refresh);

        mRefreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WallPaperListActivity.this.onRefresh();
            }
        });
    }


    /**
     * Starts the R.anim.loading animation on the footer image and adds the footer, which stays
     * until a page comes back empty.
     */
    private void initListViewFooter(){
        ImageView loading = (ImageView)mListViewFooter.findViewById(R.id.iv_preloader);

        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(this, R.anim.loading);
        loading.startAnimation(hyperspaceJumpAnimation);

        mListView.addFooterView(mListViewFooter);
    }


    /**
     * Replaces {id} in the list URL and appends page, a page size of 20 and the width from the
     * application; class 7 on page 2 with width 1080 adds "&page=2&rp=20&width=1080".
     */
    private void loadHttpData(){
        isLoading = true;
        String requestUrl = API.url_wallpaper_list;
        requestUrl = requestUrl.replace("{id}",String.valueOf(mClassId));

        requestUrl += "&page=" + mPage + "&rp=20&width=" + SSWallpaperApplication.getInstance().getWidth();

        Log.i("mytest",requestUrl);
        OSAction httpAction = new HttpAction();
        OSHttp.getUrl(requestUrl, httpAction);
    }



    /**
     * OSHttp reports the reply through this callback; only doneAction does any work.
     */
    private class HttpAction implements OSAction {

        @Override
        public Object willdoAction() {
            return null;
        }

        @Override
        public void doneAction(Object arg0) {
            // Cleared before the reply is checked, so failures also let the next scroll, resume or
            // refresh try again.
            isLoading = false;

            // A null reply or the text "-1" counts as failure; once a page has loaded, failure is
            // silent and the footer stays.
            if (arg0 == null || arg0.toString().equals("-1")){

                if (mPage<=1){
                    mLoadingView.setVisibility(View.GONE);
                    mNetErrorView.setVisibility(View.VISIBLE);
                }

            } else {
                try {
                    JSONObject jsonObject = new JSONObject(arg0.toString());
                    // status is sent as a string and parsed; only 1 counts as success.
                    final int status = Integer.valueOf(jsonObject.getString("status"));
                    if( status == 1 ) {
                        // Advanced only on success, so a failed or rejected page is asked for
                        // again under the same number.
                        mPage++;
                        mLoadingView.setVisibility(View.GONE);
                        mListView.setVisibility(View.VISIBLE);
                        mAdapter.appendJsonArray(jsonObject.getJSONArray("items"));
                        if( mListView.getAdapter() == null)
                            mListView.setAdapter(mAdapter);
                        else
                            mAdapter.notifyDataSetChanged();

                        // An empty page is past the last one: scrolling stops asking and the
                        // preloader footer goes.
                        isHasMore = jsonObject.getJSONArray("items").length() > 0;
                        if (!isHasMore){
                            mListView.removeFooterView(mListViewFooter);
                        }

                    }else {
                        // Any other status only logs msg; page, views and isHasMore stay as they
                        // were, so on the first page the loading view stays up.
                        Log.i("mytest", jsonObject.getString("msg"));

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply that cannot be read shows the error view as a failed one does.
                    if (mPage<=1){
                        mLoadingView.setVisibility(View.GONE);
                        mNetErrorView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        @Override
        public void doingAction(int arg0) {
        }

    }

    /**
     * Swaps the error view back to the loading view and asks for mPage again, bypassing the
     * isLoading check.
     */
    public void onRefresh(){
        mNetErrorView.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);
        loadHttpData();
    }


    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
        MobclickAgent.onPause(this);
    }

}
