/*
 * Shows a paged list of wallpapers for one album, under a banner image and name taken from the
 * JSON "albuminfo" intent extra. onCreate finds the views, adds a preloader footer, builds the
 * image options and starts the banner load; onResume starts the first list request and scrolling
 * near the bottom starts later ones. loadHttpData builds the page URL from mAlbumid and mPage and
 * hands a HttpAction to OSHttp, whose doneAction clears isLoading, appends items on success and
 * advances mPage. The end of the data comes from the reply's "more" field, which is read whatever
 * the status was. isLoading and isHasMore, shared by the scroll listener, onResume and the
 * callback, stop requests from overlapping or going past the end.
 */
package com.telvavo.sunshinewallpaper;

import android.app.Activity;
import android.graphics.Bitmap;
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

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.telvavo.common.utils.OSAction;
import com.telvavo.sunshinewallpaper.adpaters.FavWallPaperAdapter;
import com.telvavo.sunshinewallpaper.core.SSWallpaperApplication;
import com.telvavo.sunshinewallpaper.utils.API;
import com.telvavo.sunshinewallpaper.utils.OSHttp;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class WallpaperAlbumActivity extends Activity {

    /**
     * Page name for MobclickAgent, started in onResume and ended in onPause.
     */
    private static final String TAG = "WallpaperAlbumActivity";

    private ListView mListView = null;
    private Button mNavBack = null;
    /**
     * Every successful page is appended here; the list gets it on the first success and is
     * notified on later ones.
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
     * 专辑ID
     */
    private int mAlbumid = 0;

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
     * Tapping it calls onRefresh to retry the current page.
     */
    private TextView mRefreshText = null;

    //ListViewFooter
    private View mListViewFooter = null;

    /**
     * Set by initDisplayOption, which runs before the banner load in onCreate reads it.
     */
    private DisplayImageOptions options;


    //专辑头部试图里面的控件
    private ImageView mIVBanner = null;
    /**
     * Filled from the album JSON in onCreate.
     */
    private TextView mTVAlbumName = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallpaper_album);

        mListView = (ListView) findViewById(R.id.ablum_listview);

        // Inflated without a parent so initListViewFooter, which reads this field, can add it as
        // the list footer.
        mListViewFooter = getLayoutInflater().inflate(R.layout.listview_footer_preloader, null, false);
        initListViewFooter();

        mNavBack = (Button) findViewById(R.id.nav_back);

        mIVBanner = (ImageView)findViewById(R.id.iv_album_banner);
        mTVAlbumName = (TextView)findViewById(R.id.tv_album_name);

        //设置OnScrollListener监听ListView滚动事件
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                View lastItem;
                // Uses the second visible child when there are two or more, else the first, and
                // compares its bottom with the list height.
                if (visibleItemCount>1){
                    lastItem = listView.getChildAt(1);
                }else{
                    lastItem = listView.getChildAt(0);
                }

                // An empty list has no child to measure, so nothing is loaded from here until the
                // first reply fills it.
                if (lastItem == null) {
                    return;
                }

                // A 900 px list whose measured child ends at 980 gives -80, close enough to pass
                // the -100 test below; ending at 1020 gives -120 and waits.
                int increaseNum=listView.getHeight()-lastItem.getBottom();


                // Needs more pages, no request in flight and the last adapter position, footer
                // included, in view before fetching.
                if(isHasMore&&!isLoading&&(totalItemCount == (firstVisibleItem + visibleItemCount))&&increaseNum>-100){
                    isLoading=true;
                    loadHttpData();
                }
            }
        });

        mNavBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WallpaperAlbumActivity.this.finish();
            }
        });

        // Must precede the JSON parsing below, where the banner load passes options.
        initDisplayOption();


        mAdapter = new FavWallPaperAdapter(this);

        // Expects string fields "id", "name" and "top_banner"; a missing field or bad JSON prints
        // the trace and leaves what was set before it.
        String albumInfo = this.getIntent().getExtras().getString("albuminfo");

        try{

            JSONObject albumJson=new JSONObject(albumInfo);
            mTVAlbumName.setText(albumJson.getString("name"));
            mAlbumid = Integer.valueOf(albumJson.getString("id"));

            //banner from albumJson
            String bannerurl = albumJson.getString("top_banner");
            // The listeners do nothing; the default image from options shows while loading, for an
            // empty URI and on failure.
            ImageLoader.getInstance().displayImage(bannerurl,mIVBanner,options,new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                }
            },new ImageLoadingProgressListener(){

                @Override
                public void onProgressUpdate(String imageUri, View view, int current, int total) {

                }
            });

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
        // Runs on every resume unless a page is in flight or the server said no more; mPage is
        // kept, so the call asks for the page after the last one loaded.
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
                WallpaperAlbumActivity.this.onRefresh();
            }
        });
    }


    /**
     * Starts the R.anim.loading animation on the footer image and adds the footer, which is
     * removed once "more" is 0.
     */
    private void initListViewFooter(){
        ImageView loading = (ImageView)mListViewFooter.findViewById(R.id.iv_preloader);

        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(this, R.anim.loading);
        loading.startAnimation(hyperspaceJumpAnimation);

        mListView.addFooterView(mListViewFooter);
    }


    /**
     * Replaces {id} with the album id and appends page, page size 20 and the application's width;
     * album 3 on page 1 at width 720 adds "&page=1&rp=20&width=720".
     */
    private void loadHttpData(){
        isLoading = true;
        String requestUrl = API.url_wallpaper_album_list;
        requestUrl = requestUrl.replace("{id}",String.valueOf(mAlbumid));

        requestUrl += "&page=" + mPage + "&rp=20&width=" + SSWallpaperApplication.getInstance().getWidth();

        OSAction httpAction = new HttpAction();
        OSHttp.getUrl(requestUrl, httpAction);
    }

    /**
     * Reply callback for OSHttp; only doneAction does any work.
     */
    private class HttpAction implements OSAction {

        @Override
        public Object willdoAction() {
            return null;
        }

        @Override
        public void doneAction(Object arg0) {
            // Cleared before the reply is examined, so any outcome lets the next trigger run.
            isLoading = false;

            // Null or "-1" means the request failed; the error view appears only while no page has
            // loaded.
            if (arg0 == null || arg0.toString().equals("-1")){

                if (mPage<=1){
                    mLoadingView.setVisibility(View.GONE);
                    mNetErrorView.setVisibility(View.VISIBLE);
                }

            } else {
                try {
                    Log.i("mytest", arg0.toString());
                    JSONObject jsonObject = new JSONObject(arg0.toString());
                    final int status = Integer.valueOf(jsonObject.getString("status"));
                    if( status == 1 ) {
                        // Moves on only after success, so a rejected page is asked for again with
                        // the same number.
                        mPage++;
                        mLoadingView.setVisibility(View.GONE);
                        mListView.setVisibility(View.VISIBLE);
                        mAdapter.appendJsonArray(jsonObject.getJSONArray("items"));
                        if( mListView.getAdapter() == null)
                            mListView.setAdapter(mAdapter);
                        else
                            mAdapter.notifyDataSetChanged();

                    }else {
                        Log.i("mytest", jsonObject.getString("msg"));
                    }

                    // Read outside the status branch, so a rejected reply can also end paging; if
                    // "more" is missing after a first-page success, mPage is already 2 and the
                    // catch shows no error view.
                    int moreData = Integer.valueOf(jsonObject.getString("more"));

                    // Any nonzero value, such as 1, keeps paging; 0 removes the footer and stops
                    // the scroll and resume triggers.
                    isHasMore = moreData != 0;

                    if (!isHasMore){

                        mListView.removeFooterView(mListViewFooter);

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
     * Uses the same default drawable for loading, empty URI and failure, caches in memory and on
     * disk, applies EXIF orientation and decodes as RGB_565, at 2 bytes per pixel instead of 4 for
     * ARGB_8888.
     */
    private void initDisplayOption(){
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_default_image)
                .showImageForEmptyUri(R.drawable.ic_default_image)
                .showImageOnFail(R.drawable.ic_default_image)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    /**
     * Swaps the error view back to the loading view and requests mPage again without checking
     * isLoading.
     */
    public void onRefresh(){
        mNetErrorView.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);
        loadHttpData();
    }


    /**
     * Ends the analytics page and session opened in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
        MobclickAgent.onPause(this);
    }
}
