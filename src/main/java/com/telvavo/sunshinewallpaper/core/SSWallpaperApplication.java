/*
 * Sets up process-wide state once when the app process starts and exposes it through a static
 * instance: screen size, package version, locale country, network state, storage directories, the
 * image loader, the database and the logged-in user. onCreate fixes the order of these steps. The
 * instance is published first so the download service it starts can register itself back through
 * getInstance. Directories are created before the image loader points its disk cache at one of
 * them, and the database exists before autoLogin reads saved credentials. Network state and the
 * login result arrive later from other work, so their getters can return defaults early on.
 */
package com.telvavo.sunshinewallpaper.core;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.telvavo.common.utils.NetworkUtil;
import com.telvavo.common.utils.OSAction;
import com.telvavo.sunshinewallpaper.R;
import com.telvavo.sunshinewallpaper.models.UserInfo;
import com.telvavo.sunshinewallpaper.models.db.DBConfig;
import com.telvavo.sunshinewallpaper.utils.API;
import com.telvavo.sunshinewallpaper.utils.OSHttp;
import com.telvavo.sunshinewallpaper.utils.Paths;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SSWallpaperApplication extends Application{
	/**
	 * Assigned at the very start of onCreate; null before the application object has been created.
	 */
	public static SSWallpaperApplication mInstance;
	private int mWidth;
	private int mHeight;
	private String mVersionName;
	private int mVersionCode;
	private boolean mOnlineState;
	private String mOnlineType;
	private String mDeviceId = "";
	private String mLanguage;
	private SSDatabase mDatabase;
	/**
	 * Set by the service's own onCreate, which runs some time after startService is called, so it
	 * stays null until then.
	 */
	private SSWallpaperService mService;
	/**
	 * A null user or an empty username both count as logged out in isLogin; filled only by a
	 * successful autoLogin response or by setUser.
	 */
	private UserInfo mUser;
	@Override
	public void onCreate(){
		super.onCreate();
		
		mInstance = this;
		// Screen pixel size as reported by the default display, read once here; nothing shown
		// updates these fields afterwards.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);  
	    DisplayMetrics metric = new DisplayMetrics();
	    wm.getDefaultDisplay().getMetrics(metric);
	    mWidth = metric.widthPixels;     
	    mHeight = metric.heightPixels;
	    
	    try {
			PackageManager pkg = getPackageManager();
			PackageInfo pinfo = pkg.getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS);
			mVersionName = pinfo.versionName;
			mVersionCode = pinfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			mVersionName = "1.0.0";
			mVersionCode = 1;
		}
	    
	    int w = (int)getResources().getDimension(R.dimen.gridview_item_image_size);
	    Log.i("mytest", w+";"+mWidth);
	    
	    // Stores the country code of the current locale.
	    mLanguage = getResources().getConfiguration().locale.getCountry();
	    Log.i("mytest", "language:"+mLanguage);
	    
	    // Network state is probed off the main thread; until it finishes, getOnlineState returns
	    // false and getOnlineType returns null.
	    new Thread(new Runnable() {
			@Override
			public void run() {
				boolean netState = NetworkUtil.isConnected(getApplicationContext());
				setOnlineState(netState);
				boolean isWifi 	= NetworkUtil.isWiFiActive(getApplicationContext());
				if(isWifi) {
					setOnlineType("WIFI");
				}else{
					setOnlineType("MOBILE");
				}
			}
		}).start();        
	    
        // Directories must exist before the image loader's disk cache is rooted in the cache path.
        initAppPaths();
        initImageLoader(getApplicationContext());
        
        // Starting the service leads to its onCreate calling setDownloadService on this instance,
        // which is why mInstance is set first.
        Intent intent = new Intent(getApplicationContext(), SSWallpaperService.class);
        startService(intent);
        
        mDatabase = new SSDatabase(getApplicationContext());
        
        // Reads mDatabase, so it must stay after the database is created.
        autoLogin();
        
        // Logs the public methods of RingtonePreference
        try {
			Class< ? > ringtonePreferenceClass = Class.forName("android.preference.RingtonePreference");
			Method[] methods = ringtonePreferenceClass.getMethods();
			for(Method method : methods)
			{
				Log.i("mytest", method.toString());
			}

			return;
		} catch (ClassNotFoundException e) {
			Log.i("mytest", "not found");
			e.printStackTrace();
		}
    }

    public int getWidth() {
    	return mWidth;
    }
    
    public int getHeight() {
    	return mHeight;
    }
    
    public boolean getOnlineState() {return mOnlineState;}
    public String  getOnlineType() {return mOnlineType;}
    public void setOnlineState(boolean state) { mOnlineState = state; }
    public void setOnlineType(String type) { mOnlineType = type;}
    public String getVersionName() { return mVersionName; }
    public int    getVersionCode() { return mVersionCode; }
    public String getLanguage() { return mLanguage; }
    public static SSWallpaperApplication getInstance(){return mInstance;}
	
    private void initImageLoader(Context context)
    {
    	ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
    	// Loader threads run below normal priority, and with LIFO the most recently queued image
    	// request is loaded first.
    	config.threadPriority(Thread.NORM_PRIORITY - 2);
    	config.denyCacheImageMultipleSizesInMemory();
    	// Cached files are named by the MD5 of their URI inside the cache directory created by
    	// initAppPaths.
    	config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
    	config.diskCacheSize(50 * 1024 * 1024); // 50 MiB
    	config.tasksProcessingOrder(QueueProcessingType.LIFO);
    	config.diskCache(new UnlimitedDiskCache(new File(Paths.getCachePath())));
    	
    	ImageLoader.getInstance().init(config.build());
    }
    
    /**
     * mkdirs creates any missing parents and returns false when the directory already exists; its
     * result is ignored, so repeated launches pass through without effect.
     */
    private void initAppPaths() {
    	String cache_path 	 = Paths.getCachePath();
    	String wallpaper_path= Paths.getWallPaperPath();
    	String ring_path     = Paths.getRingsPath();
    	String data_path	 = Paths.getDataPath();
    	
    	File cp = new File(cache_path);
    	cp.mkdirs();
    	
    	cp = new File(wallpaper_path);
    	cp.mkdirs();
    	
    	cp = new File(ring_path);
    	cp.mkdirs();
    	
    	cp = new File(data_path);
    	cp.mkdirs();
    	
    }
    
    public void setDownloadService(SSWallpaperService service) {
    	mService = service;
    }
    
    public String getDeviceIdString(){return mDeviceId;}
    public SSWallpaperService getDownloadService(){ return mService; }
    public SSDatabase getDatabase(){return mDatabase;}
    public boolean isLogin(){
    	return (mUser != null && !mUser.username.equals(""));
    }
    
    public void setUser(UserInfo info){mUser = info;}
    public UserInfo getUserInfo(){return mUser;}
    
    public void autoLogin()
    {
    	// Proceeds only when the stored autologin flag is exactly "1" and both stored username and
    	// password are present and non-empty; otherwise it returns without a request and mUser is
    	// left as it was.
    	DBConfig autologin = mDatabase.getConfig("autologin");
    	if(autologin == null || !autologin.value.equals("1"))
    		return;
    	
    	DBConfig username = mDatabase.getConfig("username");
    	DBConfig password = mDatabase.getConfig("password");
    	if(username == null || password == null || username.value.equals("") || password.value.equals(""))
    		return;
    	
    	ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
    	params.add(new BasicNameValuePair("username", username.value));
    	params.add(new BasicNameValuePair("password", password.value));
    	OSHttp.postUrl(API.url_login_user, params, new OSAction(){
			@Override
			public Object willdoAction() {
				return null;
			}

			@Override
			public void doingAction(int progress) {
				
			}

			@Override
			public void doneAction(Object result) {
				if(result == null || result.toString().equals("-1"))
				{
					
				}else{
					try {
						JSONObject obj = new JSONObject(result.toString());
						int status = Integer.valueOf(obj.getString("status"));
						if(status == 1)
						{
							UserInfo user = new UserInfo();
							user.id = Integer.valueOf(obj.getString("id"));
							user.username = obj.getString("username");
							user.nickname = obj.getString("nickname");
							user.email = obj.getString("email");
							user.photo = obj.getString("photo");
							user.phone = obj.getString("phone");
							
							SSWallpaperApplication.this.setUser(user);
						}
					} catch (JSONException e) {
					}
				}
			}

		});
    }
}
