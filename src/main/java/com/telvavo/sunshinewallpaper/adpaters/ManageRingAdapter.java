/*
 * Lists downloaded ring records (DBRing) in a SwipeListView, and lets each row set its file as the
 * phone, message or alarm sound, or delete it. The three setters follow one pattern. Each first
 * registers the file in the MediaStore with the matching ringtone, notification or alarm flag, or
 * reuses an entry that getExistRingUri finds for the same path. Each then makes that entry the
 * system default for its type. Deleting removes the ring from the list, the database and the disk,
 * in that order. mPlayingPos marks which row shows the playing state.
 */
package com.telvavo.sunshinewallpaper.adpaters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvavo.common.widgets.swipelistview.SwipeListView;
import com.telvavo.sunshinewallpaper.R;
import com.telvavo.sunshinewallpaper.core.SSWallpaperApplication;
import com.telvavo.sunshinewallpaper.models.db.DBRing;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class ManageRingAdapter extends BaseAdapter{
	private ArrayList<DBRing> mArray;
	private Context mContext;
	private LayoutInflater mLayoutinflater;
	/**
	 * A self-reference so the anonymous click listeners can call notifyDataSetChanged on this
	 * adapter.
	 */
	private ManageRingAdapter mInstance = null;
	/**
	 * -1 means no row is playing, and getView highlights only a non-negative match.
	 */
	private int mPlayingPos=-1;
	
	static class ViewHolder {
		ImageView ivPlayState;
		TextView tvTitle;
		TextView tvSinger;
		ImageView ivPhone;
		ImageView ivMessage;
		ImageView ivAlarm;
		Button btnDel;
	}
	
	public ManageRingAdapter(Context context){
		mArray = new ArrayList<DBRing>();
		mContext = context;
		mLayoutinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInstance = this;
	}
	
	public void appendData(ArrayList<DBRing> items){
		// Copies elements one by one into the existing list, so appends accumulate until clearAll
		// is called.
		int n=items.size();
		for(int i=0;i<n;i++){
			mArray.add(items.get(i));
		}
	}
	
	public void clearAll(){
		mArray.clear();
	}
	
	/**
	 * The caller must refresh the list afterwards for the play icon to move.
	 */
	public void setPlayPostion(int position){
		mPlayingPos = position;
	}
	
	public void removeData(int position){
		// Removes by index, which shifts every later ring down one place.
		mArray.remove(position);
	}
	
	@Override
	public int getCount() {
		return mArray.size();
	}

	@Override
	public DBRing getItem(int arg0) {
		return mArray.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// The position doubles as the id, so ids change when rows are removed.
		return arg0;
	}

	@Override
	public View getView(final int position, View convertView,final ViewGroup parent) {
		final ViewHolder holder; 
		// Declared final so each click listener below acts on the ring bound at this position.
		final DBRing ring = getItem(position);
		if (convertView == null) {
			convertView = mLayoutinflater.inflate(R.layout.manage_listview_ring_item,parent,false);
			holder = new ViewHolder();
			holder.ivPlayState = (ImageView)convertView.findViewById(R.id.iv_playstate);
			holder.tvTitle = (TextView)convertView.findViewById(R.id.tv_comment_title);
			holder.tvSinger = (TextView)convertView.findViewById(R.id.tv_singer);
			holder.ivPhone = (ImageView)convertView.findViewById(R.id.iv_phone);
			holder.ivMessage = (ImageView)convertView.findViewById(R.id.iv_message);
			holder.ivAlarm = (ImageView)convertView.findViewById(R.id.iv_alarm);
			holder.btnDel = (Button)convertView.findViewById(R.id.btn_delete);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		((SwipeListView)parent).recycle(convertView, position);

		holder.tvTitle.setText(ring.name);
		holder.tvSinger.setText(ring.singer);

		// Example: with mPlayingPos at 2 only row 2 is selected, and with -1 no row is.
		if (mPlayingPos>=0 && position == mPlayingPos){
			holder.ivPlayState.setSelected(true);
		}else{
			holder.ivPlayState.setSelected(false);
		}
		
		holder.ivPhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setPhoneRing(ring.localfile,ring.name);
			}
		});
		
		holder.ivMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setMessageRing(ring.localfile,ring.name);
			}
		});
		
		holder.ivAlarm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setAlarmRing(ring.localfile,ring.name);
			}
		});
		
		holder.btnDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The list entry goes first and the view refreshes, then the database record is
				// deleted, and the file is deleted last and only if it exists.
				removeData(position);
				mInstance.notifyDataSetChanged();
				SSWallpaperApplication.getInstance().getDatabase().deleteRing(ring);
				File file = new File(ring.localfile);
				if(file.exists()){
					file.delete();
				}
			}
		});
		return convertView;
	}
	
	private void setPhoneRing(String localfile,String name){
		File file = new File(localfile);
		if(file.exists()){
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, name);
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
			values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
			values.put(MediaStore.Audio.Media.IS_ALARM, false);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			
			// Picks the MediaStore audio table, internal or external, that matches the file's
			// storage location.
			Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()); 
			// Reuses an existing MediaStore row for the same path so repeated taps do not insert
			// duplicates. The values above are inserted only when no row matches.
			Uri newUri = getExistRingUri(uri,file.getAbsolutePath()); 
			if (newUri == null) {
				newUri = mContext.getContentResolver().insert(uri, values);
			}
			
			// Reflection calls setActualDefaultRingtoneUri with TYPE_RINGTONE, so only the phone ring
			// is replaced. If that throws, it falls back to calling it directly.
			try{
			    Class<?> cls;
			    cls = Class.forName("android.media.RingtoneManager");

			    Method method = cls.getMethod("setActualDefaultRingtoneUri",
			            Context.class, int.class, Uri.class);
			 
			    method.invoke(null, mContext, RingtoneManager.TYPE_RINGTONE, newUri);
			}catch (Exception e) {
				RingtoneManager.setActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_RINGTONE, newUri);
				e.printStackTrace();
			}
			
			Toast.makeText(mContext, "设置来电铃声成功！", Toast.LENGTH_SHORT).show();
		}else{
			Toast.makeText(mContext, "文件不存在！", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void setMessageRing(String localfile,String name){
		File file = new File(localfile);
		if(file.exists()){
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, name);
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
			values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
			values.put(MediaStore.Audio.Media.IS_ALARM, false);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			
			Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()); 
			Uri newUri = getExistRingUri(uri,file.getAbsolutePath()); 
			if (newUri == null) {
				newUri = mContext.getContentResolver().insert(uri, values);
			}

			// Same registration as the phone ring, but flagged as a notification and set for
			// TYPE_NOTIFICATION, without the reflection path.
			RingtoneManager.setActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_NOTIFICATION, newUri);
			Toast.makeText(mContext, "设置信息铃声成功！", Toast.LENGTH_SHORT).show();
		}else{
			Toast.makeText(mContext, "文件不存在！", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void setAlarmRing(String localfile,String name){
		File file = new File(localfile);
		if(file.exists()){
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, name);
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
			values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
			values.put(MediaStore.Audio.Media.IS_ALARM, true);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			
			Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()); 
			Uri newUri = getExistRingUri(uri,file.getAbsolutePath()); 
			if (newUri == null) {
				newUri = mContext.getContentResolver().insert(uri, values);
			}

			// Alarm variant: IS_ALARM is the only true flag, and the default is set for
			// TYPE_ALARM.
			RingtoneManager.setActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_ALARM, newUri);
			Toast.makeText(mContext, "设置闹钟铃声成功！", Toast.LENGTH_SHORT).show();
		}else{
			Toast.makeText(mContext, "文件不存在！", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 
	 * 获取已经存在的铃声
	 * @param uri
	 * @param localfile
	 * @return
	 */
	private Uri getExistRingUri(Uri uri,String localfile) { 
		String[] projection = new String[] { 
			MediaStore.Audio.Media._ID, 
			MediaStore.Audio.Media.DATA,        
		    }; 
		    // Limits the scan to rows whose IS_MUSIC is 0, which matches how the setters register
		    // files.
		    String selection = MediaStore.Audio.Media.IS_MUSIC + "== 0"; 
		    String sortOrder = MediaStore.Audio.Media.TITLE + " ASC"; 
		    Cursor cursor = mContext.getContentResolver().query(uri, projection, 
		    	selection, null, sortOrder); 
		    String filename;
		    long id;
		    try {
			    // A linear scan that compares each stored DATA path exactly with the absolute
			    // path. The first match returns the table URI with its _ID appended, so id 42
			    // yields the table URI followed by "/42".
			    while (cursor.moveToNext()) { 
			    	filename = cursor.getString(1); 
			    	id = cursor.getLong(0); 
			    	if (filename.equals(localfile)){ 
				    	return Uri.withAppendedPath(uri, ""+id); 
				    } 
			    } 
		    } finally {
			    // The finally block closes the cursor both on the early return and on a normal
			    // exit.
			    cursor.close();
		    }
		    return null; 
	}
}
