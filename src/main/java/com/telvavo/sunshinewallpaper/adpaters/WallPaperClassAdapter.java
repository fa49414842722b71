/*
 * ArrayAdapter of SSItem for a wallpaper-category grid, where each SSItem supplies only an index
 * into a separately set JSONArray. getView reads "name" and "thumb" from that array and shows the
 * thumbnail with Universal Image Loader. Placeholder images are used while loading and on an empty
 * URI or failure, and images are cached in memory and on disk. initJSONArray must be called before
 * rows are bound or getItemObject is used, because both read jsonarray. appendItems refreshes the
 * grid, and setItems clears the items then appends the new ones through appendItems.
 */
package com.telvavo.sunshinewallpaper.adpaters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.telvavo.sunshinewallpaper.R;
import com.telvavo.sunshinewallpaper.models.SSItem;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WallPaperClassAdapter extends ArrayAdapter<SSItem> implements SSAdapter {
    private JSONArray jsonarray;
    private final LayoutInflater layoutInflater;
    private DisplayImageOptions options;

    public WallPaperClassAdapter(Context context, List<SSItem> items) {
        super(context, 0, items);
        this.layoutInflater = LayoutInflater.from(context);
        initDisplayOption();
    }

    public WallPaperClassAdapter(Context context) {
        super(context, 0);
        this.layoutInflater = LayoutInflater.from(context);
        initDisplayOption();
    }

    /**
     * Returns null when the array has no JSON object at that index, since the JSONException is
     * caught and only printed.
     */
    public JSONObject getItemObject(int position) {
        JSONObject jsonObject = null;
        try {
            jsonObject = jsonarray.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    private void initDisplayOption() {
        // RGB_565 stores 2 bytes per pixel instead of ARGB_8888's 4 and has no alpha, so a 200x200
        // thumbnail takes about 80 KB instead of 160 KB.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.logoglay64).showImageForEmptyUri(R.drawable.logoglay64).showImageOnFail(R.drawable.logoglay64)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
    }


    public void initJSONArray(JSONArray json_array) {
        jsonarray = json_array;
    }

    @Override
    public void appendItems(List<SSItem> newItems) {
        addAll(newItems);
        notifyDataSetChanged();
    }

    @Override
    public void setItems(List<SSItem> moreItems) {
        // For example, 10 current items followed by setItems with 3 leaves exactly those 3,
        // because clear runs before appendItems.
        clear();
        appendItems(moreItems);
    }

    @Override
    public View getView(int position, View convertView, @NotNull ViewGroup parent) {
        ViewHolder holder;
        final SSItem item = getItem(position);
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.gridview_item_wallpaperclass, parent, false);
            holder.imageview = (ImageView) convertView.findViewById(R.id.class_image);
            holder.txtview = (TextView) convertView.findViewById(R.id.class_name_txt);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        try {
            // The SSItem's position selects the JSON entry, so the item list and the JSONArray
            // must agree on indexes. A missing entry, "name" or "thumb" throws JSONException,
            // which is caught, and the row keeps whatever the view last showed.
            JSONObject json = jsonarray.getJSONObject(item.getPosition());
            holder.txtview.setText(json.getString("name"));
            String url = json.getString("thumb");
            // The listener callbacks do nothing; the placeholders and caching in options decide
            // what the view shows while loading and on failure.
            ImageLoader.getInstance().displayImage(url, holder.imageview, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                }
            }, new ImageLoadingProgressListener() {
                @Override
                public void onProgressUpdate(String imageUri, View view, int current, int total) {
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertView;
    }

    private static class ViewHolder {
        ImageView imageview;
        TextView txtview;
    }
}
