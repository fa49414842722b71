/*
 * Runs the app's main screen: a read-only search box that opens SearchActivity, a user photo that
 * opens the user-info or login screen, and a four-tab bottom bar that swaps fragments in the
 * container. The avatar is cached on disk under a name built from the MD5 of its URL. If that file
 * is missing, a background thread downloads it and a Handler made on the main thread puts it into
 * the ImageView. The same loading runs again when the screen started from the photo returns OK for
 * request code 10. mTag holds the current tab index, and a two-press back key exits the process.
 */
package com.telvavo.sunshinewallpaper;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.telvavo.sunshinewallpaper.core.SSWallpaperApplication;
import com.telvavo.sunshinewallpaper.fragments.ClassFragment;
import com.telvavo.sunshinewallpaper.fragments.HomeMainFragment;
import com.telvavo.sunshinewallpaper.fragments.RingMainFragment;
import com.telvavo.sunshinewallpaper.utils.OSHttp;
import com.telvavo.sunshinewallpaper.utils.Paths;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {
	private static final String TAG = "MainActivity";
	/**
	 * Set by the first back press and cleared by a timer 2000 ms later; a second press while it is
	 * true exits.
	 */
	private boolean is_ready_exit = false;
	private ArrayList<Button> mGroupButtons = new ArrayList<Button>();
	private ArrayList<TextView> mGroupTextViews = new ArrayList<TextView>();
	private ArrayList<LinearLayout> mGroupLearlayout = new ArrayList<LinearLayout>();
	
	/**
	 * Parallel arrays indexed by tab position 0..3, so entry i in each must describe the same tab;
	 * setFragmentFront compares the numeric tag of a tab view against these indexes.
	 */
	private int[] mButtonIds = new int[]{R.id.btn_home, R.id.btn_class, R.id.btn_ring, R.id.btn_manage};
	private int[] mTextViewIds = new int[]{R.id.tv_home, R.id.tv_class, R.id.tv_ring, R.id.tv_manage};
	private int[] mLinearLayoutIds = new int[]{R.id.tab_home, R.id.tab_class, R.id.tab_ring, R.id.tab_manage};
	private int[] mIconIds = new int[]{R.drawable.ic_menu_home, R.drawable.ic_menu_class_nor, R.drawable.ic_menu_ring, R.drawable.ic_menu_manage};
	private int[] mIconLightIds = new int[]{R.drawable.ic_menu_home_sel, R.drawable.ic_menu_class_sel, R.drawable.ic_menu_ring_sel, R.drawable.ic_menu_manage_sel};
	
	private EditText edit_search;
	/**
	 * Starts at 0 to match the HomeMainFragment added in onCreate, so tapping the home tab first
	 * does nothing.
	 */
	private int mTag = 0;
	private ImageView mUserPhoto;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		edit_search = (EditText) findViewById(R.id.edit_search);
		// TYPE_NULL keeps the soft keyboard closed, so the box only acts as a launcher for
		// SearchActivity.
		edit_search.setInputType(InputType.TYPE_NULL);
		edit_search.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, SearchActivity.class);
			    startActivity(intent);
			}
		});
		
		// Focus alone also opens search, so the box launches SearchActivity even when it is
		// reached without a click.
		edit_search.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					Intent intent = new Intent(MainActivity.this, SearchActivity.class);
				    startActivity(intent);	
				}
			}
		});
		
	
		mUserPhoto = (ImageView) findViewById(R.id.iv_userphoto);
		mUserPhoto.setOnClickListener(new OnClickListener(){
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				
				// Both branches use request code 10, which onActivityResult checks before
				// reloading the avatar.
				if(SSWallpaperApplication.getInstance().isLogin()){
					intent.setAction("com.telvavo.sunshinewallpaper.userinfo");
					
					startActivityForResult(intent, 10);
				}else{
					
					intent.setAction("com.telvavo.sunshinewallpaper.login");
					
					startActivityForResult(intent, 10);
				}
			}
			
		});
	
		/*
		 * 加载头像
		 */
		if(SSWallpaperApplication.getInstance().isLogin()){
			final String url = SSWallpaperApplication.getInstance().getUserInfo().photo;
			// An empty photo URL means no avatar, and the ImageView is left unchanged.
			if(!url.equals("")){
				Md5FileNameGenerator gen = new Md5FileNameGenerator();
	    		// The file name depends only on the URL, so the same photo URL reuses the same
	    		// cached file across launches.
	    		final String localfile = Paths.getDataPath() + gen.generate(url) + ".jpg";
	    	    
	    	    File file = new File(localfile);
	    	    if(!file.exists()){
	    	    	// Created on the main thread, so handleMessage runs there and may touch
	    	    	// mUserPhoto.
	    	    	final Handler handler = new Handler(){

					@Override
					public void handleMessage(Message msg) {
						switch (msg.what) {
						case 1:
							Bundle bundle = msg.getData();
							String localfile = bundle.getString("localfile");
							Uri uri = Uri.parse(localfile);
				    	    mUserPhoto.setImageURI(uri);
							break;
						}
					}
	    	    };
	    	    
	    	    // The download runs off the main thread, and the path goes back through the
	    	    // Handler as message 1.
	    	    new Thread(new Runnable(){

					@Override
					public void run() {
						Bundle bundle = new Bundle();
						bundle.putString("localfile",localfile);
						OSHttp.downloadFile(url, localfile);
						Message msg = new Message();
						msg.what = 1;
						msg.setData(bundle);
						handler.sendMessage(msg);
					}
	    	    	
	    	    }).start();
	    	    
	    	    
	    	}else{	
		    	// The cached file already exists, so it is shown at once with no download.
		    	Uri uri = Uri.parse(localfile);
		    	mUserPhoto.setImageURI(uri);
	    	}
			}
		}
		
		// Only on first creation; after recreation the fragment manager restores the existing
		// fragment, and adding another would stack a second one in the container.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
			.add(R.id.container, new HomeMainFragment()).commit();
		}

		initView();
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Expects a result intent with a "status" extra; only "ok" triggers a reload.
		if(requestCode == 10 && resultCode == Activity.RESULT_OK){
			String result = data.getStringExtra("status");
			if(result.equals("ok")){
				// Repeats onCreate's avatar loading with the photo URL that is current after login
				// or a user-info change.
				final String url = SSWallpaperApplication.getInstance().getUserInfo().photo;
				if(!url.equals("")){
					Md5FileNameGenerator gen = new Md5FileNameGenerator();
		    		final String localfile = Paths.getDataPath() + gen.generate(url) + ".jpg";
		    	    
		    	    File file = new File(localfile);
		    	    if(!file.exists()){
		    	    	final Handler handler = new Handler(){

						@Override
						public void handleMessage(Message msg) {
							switch (msg.what) {
							case 1:
								Bundle bundle = msg.getData();
								String localfile = bundle.getString("localfile");
								Uri uri = Uri.parse(localfile);
					    	    mUserPhoto.setImageURI(uri);
								break;
							}
						}
		    	    };
		    	    
		    	    new Thread(new Runnable(){

						@Override
						public void run() {
							Bundle bundle = new Bundle();
							bundle.putString("localfile",localfile);
							OSHttp.downloadFile(url, localfile);
							Message msg = new Message();
							msg.what = 1;
							msg.setData(bundle);
							handler.sendMessage(msg);
						}
		    	    	
		    	    }).start();
		    	    
		    	    
		    	}else{	
			    	Uri uri = Uri.parse(localfile);
			    	mUserPhoto.setImageURI(uri);
		    	}
				}
			
			}
		}
	
	}


	/**
	 * Fills the three lists at matching indexes and gives each tab's layout and button the same
	 * handler, which reads the clicked view's tag.
	 */
	private void initView() {
		int length = mLinearLayoutIds.length;
		for(int i = 0; i < length; i++){

			LinearLayout ll = (LinearLayout) findViewById(mLinearLayoutIds[i]);
			mGroupLearlayout.add(ll);
			
			Button btn = (Button) findViewById(mButtonIds[i]);
			mGroupButtons.add(btn);
			
			TextView tv = (TextView) findViewById(mTextViewIds[i]);
			mGroupTextViews.add(tv);
			ll.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					String tag = v.getTag().toString();
					setFragmentFront(tag);
				}
			});
			
			btn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					String tag = v.getTag().toString();
					setFragmentFront(tag);
				}
			});
		}
	}

	/**
	 * Example: tapping the tab tagged "2" while mTag is 0 highlights index 2, resets the others,
	 * puts RingMainFragment in the container and sets mTag to 2. The tag must be numeric text.
	 */
	private void setFragmentFront(String tag) {
		int int_tag = Integer.valueOf(tag);
		if(int_tag != mTag){
			
			// Tag 3 opens ManageActivity and returns before mTag or the highlights change, so the
			// current tab stays selected and tapping manage again opens it again.
			if(int_tag == 3){
				Intent intent = new Intent(this, ManageActivity.class);
			    startActivity(intent);	
				
				return;
			}
			
			mTag = int_tag;
			int count = mGroupButtons.size();
			Resources res= getBaseContext().getResources();
			ColorStateList selected = res.getColorStateList(R.color.bottom_menu_text_light_color);
			ColorStateList normal = res.getColorStateList(R.color.bottom_menu_text_color);
			for(int i = 0; i < count; i++){
				if(i == int_tag){
					mGroupButtons.get(i).setBackgroundResource(mIconLightIds[i]);
					mGroupTextViews.get(i).setTextColor(selected);
				}else{
					mGroupButtons.get(i).setBackgroundResource(mIconIds[i]);
					mGroupTextViews.get(i).setTextColor(normal);
				}
			}		
			
			// replace rather than add, so the container holds only one tab fragment at a time.
			switch (int_tag) {
			case 0:
				getFragmentManager().beginTransaction()
				.replace(R.id.container, new HomeMainFragment()).commit();
				break;
			case 1:
				getFragmentManager().beginTransaction()
				.replace(R.id.container, new ClassFragment()).commit();
				break;
			case 2:
				getFragmentManager().beginTransaction()
				.replace(R.id.container, new RingMainFragment()).commit();
				break;
			case 3:
				Intent intent = new Intent(this, ManageActivity.class);
			    startActivity(intent);	
				break;
			default:
				break;
			}
		}
		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 ignores the auto-repeat events sent while back is held down.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			if (is_ready_exit) {
				finish();
				System.exit(0); // 完全退出程序
			} else {
				Toast.makeText(MainActivity.this, "再按一次退出程序！", Toast.LENGTH_SHORT)
						.show();
				is_ready_exit = true;
				// The timer runs on its own thread, clears the flag after 2000 ms, then cancels
				// itself so that thread ends.
				final Timer timer = new Timer();
				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						is_ready_exit = false;
						timer.cancel();
					}
				};
				timer.schedule(task, 2000);
			}
		}
		// Back is always consumed here, so the default back handling never finishes the activity;
		// other keys go to super.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);

	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// onPause and onResume bracket page tracking under TAG and must stay paired.
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG); 
		MobclickAgent.onResume(this);
	}
}
