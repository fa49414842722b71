/*
 * Shows a JSON array of wallpapers in a ViewPager, starting at a chosen page. The array from
 * initJSONArray and the page from initPage must be set before the view is created; onCreateView
 * hands the array to a WallPaperPageAdapter and selects the page, and onSaveInstanceState stores
 * both so a recreated fragment gets them back.
 */
package com.telvavo.sunshinewallpaper.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvavo.sunshinewallpaper.R;
import com.telvavo.sunshinewallpaper.adpaters.WallPaperPageAdapter;

import org.json.JSONArray;
import org.json.JSONException;

public class WallPaperPageFragment extends Fragment {
    private WallPaperPageAdapter adapter;
    private JSONArray jsonarray;
    private int mPage = 0;

    public void initJSONArray(JSONArray json_array)
    {
        // The array is handed to the adapter as is and saved as text in onSaveInstanceState.
        jsonarray = json_array;
    }

    /**
     * Index of the page shown first. It defaults to 0; onCreateView shows it and onSaveInstanceState saves it.
     */
    public void initPage(int page)
    {
        mPage = page;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_wallpaper_page, container, false);
        // A fragment the system made again (e.g. after a rotation) takes its array and page from
        // the state saved below.
        if (savedInstanceState != null && savedInstanceState.containsKey("jsonarray")) {
            try {
                // If the saved text cannot be parsed, the exception is printed and the array keeps
                // its current value.
                jsonarray = new JSONArray(savedInstanceState.getString("jsonarray"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mPage = savedInstanceState.getInt("page");
        }
        ViewPager vPage = (ViewPager) rootView.findViewById(R.id.vPager);
        adapter = new WallPaperPageAdapter(getActivity());
        adapter.initJSONArray(jsonarray);
        vPage.setAdapter(adapter);
        vPage.setCurrentItem(mPage);
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // State is saved only when an array exists, which is why onCreateView checks for the
        // "jsonarray" key before reading "page".
        if (jsonarray != null) {
            outState.putString("jsonarray", jsonarray.toString());
            outState.putInt("page", mPage);
        }
    }

}
