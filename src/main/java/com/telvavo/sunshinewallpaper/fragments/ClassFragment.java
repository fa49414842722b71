/*
 * Shows wallpaper categories in a two-column AsymmetricGridView, fetched in a single request with
 * no paging. onCreateView sets up the loading and error views, configures the grid and calls
 * loadData. HttpAction.doneAction parses the JSON array, gives WallPaperClassAdapter both the
 * layout items and the raw array, then wraps it in a new AsymmetricGridViewAdapter. A tap looks up
 * the category's JSON by position and opens WallPaperListActivity with it.
 */
package com.telvavo.sunshinewallpaper.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvavo.common.utils.OSAction;
import com.telvavo.common.widgets.asymmetricgridview.widget.AsymmetricGridView;
import com.telvavo.common.widgets.asymmetricgridview.widget.AsymmetricGridViewAdapter;
import com.telvavo.sunshinewallpaper.R;
import com.telvavo.sunshinewallpaper.WallPaperListActivity;
import com.telvavo.sunshinewallpaper.adpaters.WallPaperClassAdapter;
import com.telvavo.sunshinewallpaper.models.SSItem;
import com.telvavo.sunshinewallpaper.utils.API;
import com.telvavo.sunshinewallpaper.utils.OSHttp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassFragment extends Fragment {

    private AsymmetricGridView mListView = null;
    private WallPaperClassAdapter mAdapter;

    // Loading
    private LinearLayout mLoadingView = null;
    private ImageView mLoadingImage = null;
    private TextView mLoadingText = null;

    // NetError
    private LinearLayout mNetErrorView = null;
    private TextView mRefreshText = null;

    public ClassFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_class, container, false);

        this.initLoading(rootView);
        this.initNetError(rootView);

        mListView = (AsymmetricGridView) rootView.findViewById(R.id.listView);
        mListView.setRequestedColumnCount(2);
        mListView.setOnItemClickListener(new ImteClickListener());
        // Created before loadData so the adapter exists before any response arrives.
        mAdapter = new WallPaperClassAdapter(this.getActivity());
        this.loadData();

        return rootView;
    }

    private void loadData() {
        String url = API.url_wallpaper_class_list;

        HttpAction action = new HttpAction();
        OSHttp.getUrl(url, action);
    }

    private void initLoading(View rootView) {
        mLoadingView = (LinearLayout) rootView.findViewById(R.id.loading_switcher);
        mLoadingImage = (ImageView) rootView.findViewById(R.id.loading_imageview);
        mLoadingText = (TextView) rootView.findViewById(R.id.loading_message);
        Animation loadingAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.loading);
        mLoadingImage.startAnimation(loadingAnimation);
    }

    private void initNetError(View rootView) {
        mNetErrorView = (LinearLayout) rootView.findViewById(R.id.net_error_switcher);
        mRefreshText = (TextView) rootView.findViewById(R.id.net_error_refresh);
        mRefreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClassFragment.this.onRefresh();
            }
        });
    }

    /**
     * Builds a fresh wrapper over mListView and mAdapter on each call; both fields must already be
     * set, which holds once onCreateView has run.
     */
    private AsymmetricGridViewAdapter<?> getNewAdapter() {
        return new AsymmetricGridViewAdapter<>(this.getActivity(), mListView, mAdapter);
    }

    /**
     * Called from the error view's refresh text; it hides the error view, shows the loading view
     * and fetches the whole list again, which replaces the grid's adapter.
     */
    public void onRefresh() {
        mNetErrorView.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);

        this.loadData();
    }

    private class ImteClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Position i indexes the same array order used to build the layout items, because item
            // i was created with index i.
            JSONObject json = ClassFragment.this.mAdapter.getItemObject(i);
            Intent intent = new Intent(mListView.getContext(), WallPaperListActivity.class);
            // The category is passed to the next screen as a JSON string under the key
            // "classinfo".
            intent.putExtra("classinfo", json.toString());
            mListView.getContext().startActivity(intent);

            Log.i("mytest", json.toString());
        }
    }

    private class HttpAction implements OSAction {
        @Override
        public Object willdoAction() {
            return null;
        }

        @Override
        public void doneAction(Object obj) {
            // Null or the text -1 from OSHttp means the request failed, and the error view offers
            // a refresh.
            if (obj == null || obj.toString().equals("-1")) {
                ClassFragment.this.mLoadingView.setVisibility(View.GONE);
                ClassFragment.this.mNetErrorView.setVisibility(View.VISIBLE);
                return;
            }

            List<SSItem> items = new ArrayList<SSItem>();
            try {
                // The loading view is hidden before parsing, so a malformed body leaves the grid
                // visible with its previous contents and no error view.
                ClassFragment.this.mLoadingView.setVisibility(View.GONE);
                ClassFragment.this.mListView.setVisibility(View.VISIBLE);

                JSONArray jsonarray = new JSONArray(obj.toString());
                int len = jsonarray.length();
                for (int i = 0; i < len; i++) {
                    JSONObject item = jsonarray.getJSONObject(i);

                    // "cells" is read as a string; values below 1, such as "0" or "-2", become 1,
                    // while "3" stays 3.
                    int heightFactor = Integer.valueOf(item.getString("cells"));
                    if (heightFactor < 1) {
                        heightFactor = 1;
                    }

                    // The clamped cells value goes first, then a constant 1 and the index i, which
                    // ties this layout item to row i of the JSON array set just below.
                    SSItem ssitem = new SSItem(heightFactor, 1, i);
                    items.add(ssitem);
                }

                // Both calls run before the new wrapper is built, so it sees the layout items and
                // the JSON together.
                mAdapter.setItems(items);
                mAdapter.initJSONArray(jsonarray);

                mListView.setAdapter(getNewAdapter());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void doingAction(int progress) {
        }
    }
}
