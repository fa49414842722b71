/*
 * Backs a SwipeListView of rings held in an in-memory list, showing each row's title, singer and a
 * selected play-state icon for the row at mPlayingPos. Each row has three icons. Each one starts a
 * download of the ring through the application's download service and passes a Handler. When a
 * message reports the transfer over, that Handler registers the downloaded file in MediaStore and
 * makes it the default phone, notification or alarm sound through RingtoneManager. It reuses an
 * existing MediaStore row for the same path, or inserts one. Callers change the list with
 * appendData, clearAll and removeData, and no method here calls notifyDataSetChanged, so the
 * caller must do that afterwards.
 */
package com.telvavo.sunshinewallpaper.adpaters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvavo.common.widgets.swipelistview.SwipeListView;
import com.telvavo.sunshinewallpaper.R;
import com.telvavo.sunshinewallpaper.core.SSWallpaperApplication;
import com.telvavo.sunshinewallpaper.models.DownloadInfo;
import com.telvavo.sunshinewallpaper.models.RingData;
import com.telvavo.sunshinewallpaper.models.db.DBRing;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class RingListAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Backing list read by getCount, getItem and getView; its order is the row order on screen.
     */
    private ArrayList<RingData> mArray = new ArrayList<RingData>();
    private LayoutInflater mLayoutinflater;
    /**
     * Index of the row drawn as playing; -1, or any negative value, means no row is marked.
     */
    private int mPlayingPos = -1;

    public RingListAdapter(Context context) {
        mContext = context;
        mLayoutinflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Appends the items in their given order after the current ones; duplicates are kept and the
     * view is not refreshed here.
     */
    public void appendData(ArrayList<RingData> items) {
        int n = items.size();
        for (int i = 0; i < n; i++) {
            mArray.add(items.get(i));
        }
    }

    public void clearAll() {
        mArray.clear();
    }

    /**
     * Only records the index; rows show the change the next time getView binds them.
     */
    public void setPlayPostion(int position) {
        mPlayingPos = position;
    }

    /**
     * Position must be within 0..getCount()-1, otherwise ArrayList throws
     * IndexOutOfBoundsException.
     */
    public void removeData(int position) {
        mArray.remove(position);
    }

    @Override
    public int getCount() {
        return mArray.size();
    }

    @Override
    public RingData getItem(int arg0) {
        return mArray.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        // The id is just the position, so after removeData the same ring gets a different id.
        return arg0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final RingData ring = getItem(position);
        if (convertView == null) {
            convertView = mLayoutinflater.inflate(R.layout.listview_ring_item, parent, false);
            holder = new ViewHolder();
            holder.ivPlayState = (ImageView) convertView.findViewById(R.id.iv_playstate);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_comment_title);
            holder.tvSinger = (TextView) convertView.findViewById(R.id.tv_singer);
            holder.ivPhone = (ImageView) convertView.findViewById(R.id.iv_phone);
            holder.ivMessage = (ImageView) convertView.findViewById(R.id.iv_message);
            holder.ivAlarm = (ImageView) convertView.findViewById(R.id.iv_alarm);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ((SwipeListView) parent).recycle(convertView, position);
        holder.tvTitle.setText(ring.name);
        holder.tvSinger.setText(ring.singer);
        // For example, with mPlayingPos 3 only row 3 is selected, and with -1 every row is
        // cleared, which also resets recycled views.
        if (mPlayingPos >= 0 && position == mPlayingPos) {
            holder.ivPlayState.setSelected(true);
        } else {
            holder.ivPlayState.setSelected(false);
        }
        // One DownloadInfo per bind, shared by the row's three listeners. Its name "ring" is the
        // value the handlers check before acting, and the remote URL is added before the local
        // one, with empty strings skipped.
        final DownloadInfo info = new DownloadInfo();
        info.id = ring.id;
        info.name = "ring";
        if (!ring.remoteurl.equals("")) {
            info.urls.add(ring.remoteurl);
        }
        if (!ring.localurl.equals("")) {
            info.urls.add(ring.localurl);
        }
        // Copies the ring's fields into a DBRing carried on the download as its object.
        DBRing item = new DBRing();
        item.rid = ring.id;
        item.name = ring.name;
        item.url = ring.localurl;
        item.rurl = ring.remoteurl;
        item.singer = ring.singer;
        item.size = ring.size;
        item.duration = ring.duration;
        info.object = item;
        holder.ivPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Toast.makeText(mContext, "开始下载铃声，下载成功后自动设置为来电铃声！", Toast.LENGTH_SHORT).show();
                // The no-argument Handler binds to the Looper of the thread running onClick, the
                // UI thread, so handleMessage can show toasts and touch the resolver there.
                Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        Bundle data = msg.getData();
                        data.getInt("progress");
                        String name = data.getString("name");
                        String localfile = data.getString("localfile");
                        boolean over = data.getBoolean("over");
                        // Progress messages arrive with over false and are ignored; only the final
                        // message for name "ring" sets the sound, using the file path the service
                        // reports.
                        if (over && name.equals("ring")) {
                            setPhoneRing(localfile, ring.name);
                        }
                    }
                };
                // The toast above is shown right away, before any download result is known.
                SSWallpaperApplication.getInstance().getDownloadService().downloadRing(handler, info);
            }
        });
        holder.ivMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Toast.makeText(mContext, "开始下载铃声，下载成功后自动设置为短信铃声！", Toast.LENGTH_SHORT).show();
                Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        Bundle data = msg.getData();
                        data.getInt("progress");
                        String name = data.getString("name");
                        String localfile = data.getString("localfile");
                        boolean over = data.getBoolean("over");
                        if (over && name.equals("ring")) {
                            setMessageRing(localfile, ring.name);
                        }
                    }
                };
                SSWallpaperApplication.getInstance().getDownloadService().downloadRing(handler, info);
            }
        });
        holder.ivAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Toast.makeText(mContext, "开始下载铃声，下载成功后自动设置为闹钟铃声！", Toast.LENGTH_SHORT).show();
                Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        Bundle data = msg.getData();
                        data.getInt("progress");
                        String name = data.getString("name");
                        String localfile = data.getString("localfile");
                        boolean over = data.getBoolean("over");
                        if (over && name.equals("ring")) {
                            setAlarmRing(localfile, ring.name);
                        }
                    }
                };
                SSWallpaperApplication.getInstance().getDownloadService().downloadRing(handler, info);
            }
        });
        return convertView;
    }

    static class ViewHolder {
        ImageView ivPlayState;
        TextView tvTitle;
        TextView tvSinger;
        ImageView ivPhone;
        ImageView ivMessage;
        ImageView ivAlarm;
    }

    /**
     * Marks the file as a ringtone only (not notification, alarm or music), finds or creates its
     * MediaStore row, then makes that row the default phone ringtone and confirms with a toast.
     */
    private void setPhoneRing(String filename, String title) {
        File sdfile = new File(filename);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, sdfile.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        // Picks the internal or external audio table from the file's path, so the lookup and
        // insert below use the same table.
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(sdfile.getAbsolutePath());

        // Reusing a row that already has this exact path keeps repeated downloads of one file from
        // adding duplicate MediaStore rows.
        Uri newUri = this.getExistRingUri(uri, sdfile.getAbsolutePath());
        if (newUri == null) {
            newUri = mContext.getContentResolver().insert(uri, values);
        }
        try {
            // Set through reflection with TYPE_RINGTONE, so only the phone ring is replaced.
            Class<?> cls = Class.forName("android.media.RingtoneManager");
            Method method = cls.getMethod("setActualDefaultRingtoneUri", Context.class, int.class, Uri.class);
            // If the call throws, the catch falls back to calling it directly.
            method.invoke(null, mContext, RingtoneManager.TYPE_RINGTONE, newUri);
        } catch (Exception e) {
            RingtoneManager.setActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_RINGTONE, newUri);
            e.printStackTrace();
        }
        Toast.makeText(mContext, "设置来电铃声成功！", Toast.LENGTH_SHORT).show();
    }

    /**
     * Same steps as setPhoneRing, but flags the file as a notification sound and sets it as the
     * default TYPE_NOTIFICATION sound, with no reflective call.
     */
    private void setMessageRing(String filename, String title) {
        File sdfile = new File(filename);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, sdfile.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        Uri uri = MediaStore.Audio.Media.getContentUriForPath(sdfile.getAbsolutePath());
        Uri newUri = this.getExistRingUri(uri, sdfile.getAbsolutePath());
        if (newUri == null) {
            newUri = mContext.getContentResolver().insert(uri, values);
        }
        RingtoneManager.setActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_NOTIFICATION, newUri);
        Toast.makeText(mContext, "设置信息铃声成功！", Toast.LENGTH_SHORT).show();
    }

    /**
     * Same steps as setMessageRing, but flags the file as an alarm and sets it as the default
     * TYPE_ALARM sound.
     */
    private void setAlarmRing(String filename, String title) {
        File sdfile = new File(filename);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, sdfile.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, true);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        Uri uri = MediaStore.Audio.Media.getContentUriForPath(sdfile.getAbsolutePath());
        Uri newUri = this.getExistRingUri(uri, sdfile.getAbsolutePath());
        if (newUri == null) {
            newUri = mContext.getContentResolver().insert(uri, values);
        }
        RingtoneManager.setActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_ALARM, newUri);
        Toast.makeText(mContext, "设置闹钟铃声成功！", Toast.LENGTH_SHORT).show();
    }

    /**
     * Scans all non-music audio rows in the given table, sorted by title, and compares each stored
     * DATA path with filename as an exact string. On the first match it returns the table URI with
     * that row's _ID appended, for example id 42 gives the table URI plus "/42". It returns null
     * when nothing matches.
     */
    private Uri getExistRingUri(Uri uri, String filename) {
        Uri newUri = null;
        Cursor cursor = mContext.getContentResolver().query(uri, new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA}, MediaStore.Audio.Media.IS_MUSIC + "== 0", null,
                MediaStore.Audio.Media.TITLE + " ASC");
        while (cursor.moveToNext()) {
            String fileFullPath = cursor.getString(1);
            long _id = cursor.getLong(0);
            if (fileFullPath.equals(filename)) {
                newUri = Uri.withAppendedPath(uri, "" + _id);
                break;
            }
        }
        cursor.close();
        return newUri;
    }
}
