/*
 * Runs wallpaper and ring downloads on one background thread per request and reports progress back
 * to the caller's Handler as Message bundles. downloadWallpaper and downloadRing skip a request
 * whose name-id key matches a thread already in mThreads. Each thread removes its own entry
 * through delThread when run ends, so the same item can be requested again afterwards. Every
 * message carries progress, name, id, localfile and over keys, and over is true only on a final
 * message. Finished files are recorded in the application's database, and a thread skips the
 * network when both the file and its record already exist.
 */
package com.telvavo.sunshinewallpaper.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.telvavo.sunshinewallpaper.models.DownloadInfo;
import com.telvavo.sunshinewallpaper.models.db.DBRing;
import com.telvavo.sunshinewallpaper.models.db.DBWallpaper;
import com.telvavo.sunshinewallpaper.utils.Paths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class SSWallpaperService extends Service{
	/**
	 * One download request; its key name-id, for example "ring-42", is what the service compares
	 * to reject duplicates.
	 */
	public class DownloadThread extends Thread
    {
        private Handler 	 mHandler;
        private DownloadInfo mInfo;
        private String 		 ID;

        public DownloadThread(Handler handler, DownloadInfo info)
        {
        	ID = "";
        	mHandler = handler;
        	mInfo = info;
        	ID = info.name+"-"+info.id;
        }
        
        public String getInfoId(){
        	return ID;
        }
        
        @Override
        public void run()
        {
        	int size = mInfo.urls.size();
        	Md5FileNameGenerator generator = new Md5FileNameGenerator();
        	// Each wallpaper URL is an independent file named by the MD5 of the URL under the
        	// wallpaper directory.
        	if(mInfo.name.equals("wallpaper"))
        	{
        		for(int k = 0; k < size; k++)
        		{
        			String uri = mInfo.urls.get(k);
        			String localfile = Paths.getWallPaperPath() + generator.generate(uri);
        			
        			File f = new File(localfile);
        			// A file on disk counts as done only if the database also holds a wallpaper
        			// whose path equals this URL; otherwise it is downloaded again and
        			// overwritten.
        			DBWallpaper item = SSWallpaperApplication.getInstance().getDatabase().getWallpaper("path", uri);
        			if(f.exists() && item != null)
        			{
        				downloadedWallpaperFile(localfile);
        			}else{
	        			for(int i = 0; i < 1; i++){
	        				 if(downloadWallpaperFile(uri, localfile)){
	        					break;
	        				 }
	        			}
        			}
        		}
        	}else if(mInfo.name.equals("ring"))
        	{
        		// A ring is one file named from the MD5 of its id plus .mp3; its URLs are
        		// alternative sources tried in order until one download returns true.
        		String localfile = Paths.getRingsPath() + generator.generate(mInfo.id+"") + ".mp3";
        		DBRing item = SSWallpaperApplication.getInstance().getDatabase().getRing("rid", mInfo.id+"");
        		File f = new File(localfile);
        		if(f.exists() && item != null){
        				downloadedRingFile(localfile);
        		}else{
	        		for(int k = 0; k < size; k++)
	        		{
	        			String uri = mInfo.urls.get(k);
	        			if(downloadRingFile(uri, localfile))
	        			{
	        				break;
	        			}
	        		}
        		}
        	}
        	// Runs after either branch finishes without throwing, freeing the key so a later
        	// request for the same item starts a new thread.
        	delThread(mInfo.name, mInfo.id);
        }
        
        /**
         * Returns true when the server answered 200 and the body was read without an IOException,
         * even if the completion block below was skipped; any other status or an IOException
         * returns false.
         */
        private boolean downloadWallpaperFile(String uri, String localfile)
        {
            boolean successed = false;
            Bundle data = new Bundle();
            HttpURLConnection conn = null;
            FileOutputStream fos = null;
            
            try {
                URL url = new URL(uri);
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoInput(true);
                conn.connect();
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    int size = conn.getContentLength();
                    Log.i("mytest", "size:"+size);
                    fos = new FileOutputStream(localfile);
                    byte[] buffer = new byte[8192];
                    int temp = 0;
                    InputStream is = conn.getInputStream();
                    int progress = 0;
                    while ((temp = is.read(buffer)) != -1) {
                        if (temp > 0) {
                            fos.write(buffer, 0, temp);
                            progress = progress + temp;
                            // The percentage is rounded, so 995 of 1000 bytes gives round(99.5) =
                            // 100; it is held at 99 until every byte has arrived, so only a final
                            // message reports 100. With an unknown length, size is -1 and the
                            // value comes out negative.
                            int n = Math.round((float) progress / size * 100F);
                            if (n == 100 && progress != size) {
                                n = 99;
                            }
                            data.putInt("progress", n);
                            data.putString("name", "wallpaper");
                            data.putInt("id", mInfo.id);
                            data.putString("localfile", localfile);
                            data.putBoolean("over", false);
                            
                            Message m = new Message();
                            // The bundle is reused across iterations, so each progress message
                            // gets its own copy; the final message passes data directly because it
                            // is not changed afterwards.
                            m.setData(new Bundle(data));
                            mHandler.sendMessage(m);
                        }
                    }
                    // Completion is reported and the wallpaper saved only when the byte count
                    // matches the announced length, or the length is unknown, and the request
                    // carries a DBWallpaper object.
                    if ((progress == size || size < 0) && mInfo.object != null)
                    {
                        data.putInt("progress", 100);
                        data.putString("name", "wallpaper");
                        data.putInt("id", mInfo.id);
                        data.putString("localfile", localfile);
                        data.putBoolean("over", true);
                        
                        Log.i("mytest", "thread 111222");
                        
                        Message m = new Message();
                        m.setData(data);
                        mHandler.sendMessage(m);

                        DBWallpaper wallpaper = (DBWallpaper)mInfo.object;
                        wallpaper.path_localfile = localfile;
                        
                        // The stored thumbnail path is a cache file named by the hash code of the
                        // thumb URL if that file exists, otherwise the remote thumb URL itself.
                        HashCodeFileNameGenerator generator = new HashCodeFileNameGenerator();
                        String filename = generator.generate(wallpaper.thumb);
                        String thumb_localfile = Paths.getCachePath() + filename;
                        if(new File(thumb_localfile).exists()) {
                        	wallpaper.thumb_localfile = thumb_localfile;
                        }else{
                        	wallpaper.thumb_localfile = wallpaper.thumb;
                        }
                        SSWallpaperApplication.getInstance().getDatabase().addWallpaper(wallpaper);
                    }
                    successed = true;
                }
            } catch (IOException e) {
            	Log.i("mytest", e.getMessage());
                e.printStackTrace();
            } finally {
                close(fos, conn);
            }
            return successed;
        }
        
        /**
         * Same flow and return rule as downloadWallpaperFile, but messages are named ring and the
         * saved record is a DBRing with its localfile set.
         */
        private boolean downloadRingFile(String uri, String localfile)
        {            
            boolean successed = false;
            Bundle data = new Bundle();
            HttpURLConnection conn = null;
            FileOutputStream fos = null;
            
            try {
                URL url = new URL(uri);
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoInput(true);
                conn.connect();
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    int size = conn.getContentLength();
                    fos = new FileOutputStream(localfile);
                    byte[] buffer = new byte[8192];
                    int temp = 0;
                    InputStream is = conn.getInputStream();
                    int progress = 0;
                    while ((temp = is.read(buffer)) != -1) {
                        if (temp > 0) {
                            fos.write(buffer, 0, temp);
                            progress = progress + temp;
                            int n = Math.round((float) progress / size * 100F);
                            if (n == 100 && progress != size) {
                                n = 99;
                            }
                            data.putInt("progress", n);
                            data.putString("name", "ring");
                            data.putInt("id", mInfo.id);
                            data.putString("localfile", localfile);
                            data.putBoolean("over", false);
                            
                            Message m = new Message();
                            m.setData(new Bundle(data));
                            mHandler.sendMessage(m);
                        }
                    }
                    if ((progress == size || size < 0) && mInfo.object != null)
                    {
                        data.putInt("progress", 100);
                        data.putString("name", "ring");
                        data.putInt("id", mInfo.id);
                        data.putString("localfile", localfile);
                        data.putBoolean("over", true);
                        
                        Message m = new Message();
                        m.setData(data);
                        mHandler.sendMessage(m);

                        DBRing ring = (DBRing)mInfo.object;
                        ring.localfile = localfile;
                        SSWallpaperApplication.getInstance().getDatabase().addRing(ring);
                    }
                    successed = true;
                }
            } catch (IOException e) {
            	Log.i("mytest", e.getMessage());
                e.printStackTrace();
            } finally {
                close(fos, conn);
            }
            return successed;
        }

        /**
         * Closing the stream is guarded separately, so a failed close still disconnects the
         * connection.
         */
        private void close(FileOutputStream fos, HttpURLConnection conn)
        {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        /**
         * Reports an already present file with a single over message at 100, without touching the
         * network or the database.
         */
        private void downloadedWallpaperFile(String localfile)
        {
        	Bundle data = new Bundle();
            data.putInt("progress", 100);
            data.putString("name", "wallpaper");
            data.putInt("id", mInfo.id);
            data.putString("localfile", localfile);
            data.putBoolean("over", true);
            
            Message m = new Message();
            m.setData(data);
            mHandler.sendMessage(m);
        }
        
        private void downloadedRingFile(String localfile)
        {
        	Bundle data = new Bundle();
            data.putInt("progress", 100);
            data.putString("name", "ring");
            data.putInt("id", mInfo.id);
            data.putString("localfile", localfile);
            data.putBoolean("over", true);
            
            Message m = new Message();
            m.setData(data);
            mHandler.sendMessage(m);
        }
    }
	
	@Override
	public void onCreate(){
		super.onCreate();
		
		// Relies on the application having set its static instance before starting this service.
		SSWallpaperApplication.getInstance().setDownloadService(this);
	}
	
	/**
	 * getService hands back the enclosing service instance.
	 */
	public class DownloadBinder extends Binder
    {
        public SSWallpaperService getService()
        {
            return SSWallpaperService.this;
        }
    }
	
	/**
	 * Shared by the request methods and the download threads; every access goes through methods
	 * synchronized on this service, so a scan for duplicates cannot interleave with a removal.
	 */
	public volatile ArrayList<DownloadThread> mThreads = new ArrayList<DownloadThread>();	
	/**
	 * Starts a thread only if no running thread has the same name-id key; a duplicate request is
	 * dropped, so its handler receives no messages from this call.
	 */
	public synchronized void downloadWallpaper(Handler handler, DownloadInfo info){
		boolean exists = false;
		int n = mThreads.size();
		for(int i = 0; i < n; i++){
			DownloadThread th = mThreads.get(i);
			String ID = info.name+"-"+info.id;
			if(ID.equals(th.getInfoId())) {
				exists = true;
				break;
			}
		}
		
		if(!exists){
			DownloadThread thread = new DownloadThread(handler, info);
			mThreads.add(thread);
			thread.start();
		}
	}
	
	/**
	 * Same logic as downloadWallpaper; which kind is fetched depends on info.name, not on which
	 * method is called.
	 */
	public synchronized void downloadRing(Handler handler, DownloadInfo info){
		boolean exists = false;
		int n = mThreads.size();
		for(int i = 0; i < n; i++){
			DownloadThread th = mThreads.get(i);
			String ID = info.name+"-"+info.id;
			if(ID.equals(th.getInfoId())) {
				exists = true;
				break;
			}
		}
		
		if(!exists){
			DownloadThread thread = new DownloadThread(handler, info);
			mThreads.add(thread);
			thread.start();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Removes at most the first thread with the matching key; called by the thread itself at the
	 * end of run, so no entry remains once its work ends.
	 */
	public synchronized void delThread(String name, int id) {
		int n = mThreads.size();
		for(int i = 0; i < n; i++){
			DownloadThread th = mThreads.get(i);
			String ID = name+"-"+id;
			if(ID.equals(th.getInfoId())) {
				mThreads.remove(i);
				break;
			}
		}
	}
}
