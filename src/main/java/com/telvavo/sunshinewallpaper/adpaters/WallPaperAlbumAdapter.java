/*
 * Lists album rows. Each row is one JSONArray shown through a NoScrollGridView whose
 * WallPaperAlbumGridAdapter is made once per row view and given the row's array again on every
 * bind. Tapping a grid cell reads that cell's JSON object and checks that its "id" parses as an
 * integer. It then opens WallpaperAlbumActivity with the object's JSON text as the "albuminfo"
 * extra. Rows are added with appendJsonArray and cleared with clearAll, and neither refreshes the
 * list, so the caller must call notifyDataSetChanged.
 */
package com.telvavo.sunshinewallpaper.adpaters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.telvavo.common.widgets.NoScrollGridView;
import com.telvavo.sunshinewallpaper.R;
import com.telvavo.sunshinewallpaper.WallpaperAlbumActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WallPaperAlbumAdapter extends BaseAdapter {
    private LayoutInflater mInflater = null;
    private ArrayList<JSONArray> json_list = null;
    private Context mContext = null;

    public WallPaperAlbumAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        json_list = new ArrayList<JSONArray>();
        mContext = context;
    }

    /**
     * 追加一行数据
     */
    public void appendJsonArray(JSONArray jsonarray) {
        json_list.add(jsonarray);
    }

    public void clearAll() {
        json_list.clear();
    }

    @Override
    public int getCount() {
        return json_list.size();
    }

    @Override
    public Object getItem(int arg0) {
        // Rows are reached through json_list inside getView; this adapter returns null here and 0
        // as every id.
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public View getView(int position, View contentView, ViewGroup arg2) {
        ViewHolder holder = null;
        final JSONArray jsonarray = json_list.get(position);
        if (contentView == null) {
            holder = new ViewHolder();
            contentView = mInflater.inflate(R.layout.listview_item_fav, null);
            holder.gridview = (NoScrollGridView) contentView.findViewById(R.id.fav_gridview);
            holder.adapter = new WallPaperAlbumGridAdapter(mInflater);
            holder.adapter.initJsonArray(jsonarray);
            contentView.setTag(holder);
        } else {
            holder = (ViewHolder) contentView.getTag();
            // A recycled row keeps its nested adapter and is refilled with the array for the new
            // position.
            holder.adapter.initJsonArray(jsonarray);
        }
        // The listener is set again on every bind so it captures the jsonarray of the row now
        // shown, not the one the view was first made for.
        holder.gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                try {
                    JSONObject json = jsonarray.getJSONObject(arg2);
                    // The parsed value is discarded; a non-numeric id throws
                    // NumberFormatException, which is caught, so no activity starts.
                    Integer.valueOf(json.getString("id"));
                    Intent intent = new Intent(mContext, WallpaperAlbumActivity.class);
                    intent.putExtra("albuminfo", json.toString());
                    mContext.startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

            }
        });
        // Setting the adapter again after initJsonArray makes the grid rebuild its cells from the
        // array just assigned.
        holder.gridview.setAdapter(holder.adapter);
        return contentView;
    }

    private static class ViewHolder {
        NoScrollGridView gridview;
        WallPaperAlbumGridAdapter adapter;
    }

}
