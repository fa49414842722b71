/*
 * Shows and edits the signed-in user's profile. initView fills the fields from the
 * application-wide UserInfo and loads the avatar through setPhotoUrl, which uses a cached file
 * named from the MD5 of the photo URL, or downloads it on a background thread if that file is
 * missing. Tapping the avatar opens the gallery picker, and onActivityResult turns the chosen
 * bitmap into Base64 JPEG text in mPhotoData. Saving posts the nickname, phone, email, photo text
 * and username; the inner HttpAction then writes the edited values back into the shared UserInfo,
 * refreshes the avatar cache when the server returns a photo URL, and sets RESULT_OK.
 */
package com.telvavo.sunshinewallpaper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.telvavo.common.utils.OSAction;
import com.telvavo.sunshinewallpaper.core.SSWallpaperApplication;
import com.telvavo.sunshinewallpaper.models.UserInfo;
import com.telvavo.sunshinewallpaper.utils.API;
import com.telvavo.sunshinewallpaper.utils.OSHttp;
import com.telvavo.sunshinewallpaper.utils.Paths;
import com.telvavo.sunshinewallpaper.widgets.SSLoadingDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoActivity extends Activity{
	private Button mBtnBack = null;
	private ImageView mIVPhoto = null;
	private TextView mTVUsername = null;
	private EditText mETNickname = null;
	private EditText mETEmail = null;
	private EditText mETPhone = null;
	private TextView mTVUpdatePassword = null;
	private LinearLayout mLLSaveInfo = null;
	private SSLoadingDialog mDialog = null;
	
	/**
	 * Holds the Base64 text of the picked avatar. It stays empty until an image is chosen, so a
	 * save made without picking one sends an empty photo value.
	 */
	private String mPhotoData = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info);	
		this.initView();
		
	}
	@Override
	protected void onStop(){
		super.onStop();
		// Same teardown as the password screens: a reply that arrives later finds null and skips
		// the dismiss.
		if(mDialog != null){
			mDialog.hide();
			mDialog.dismiss();
			mDialog = null;
		}
	}
	private void initView(){
		// Read once here to fill the views; edits live only in the views until a successful save
		// copies them back.
		UserInfo user = SSWallpaperApplication.getInstance().getUserInfo();
		
		this.mBtnBack = (Button)this.findViewById(R.id.nav_back);
		this.mIVPhoto = (ImageView)this.findViewById(R.id.user_photo);
		this.mTVUsername = (TextView)this.findViewById(R.id.user_info_username);
		this.mETNickname = (EditText)this.findViewById(R.id.user_info_nickname);
		this.mETPhone = (EditText)this.findViewById(R.id.user_info_phone);
		this.mETEmail = (EditText)this.findViewById(R.id.user_info_email);
		this.mTVUpdatePassword = (TextView)this.findViewById(R.id.tvUpdatePassword);
		this.mLLSaveInfo = (LinearLayout)this.findViewById(R.id.btnSaveInfoButton);
		
		this.mTVUsername.setText(user.username);
		this.mETNickname.setText(user.nickname);
		this.mETPhone.setText(user.phone);
		this.mETEmail.setText(user.email);
		// Has to run after mIVPhoto is looked up, since both of its branches set that view's
		// image.
		this.setPhotoUrl();
		
		this.mBtnBack.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		
		this.mIVPhoto.setOnClickListener(new ImageView.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Asks the gallery picker for a 1:1, 80x80 crop returned as a bitmap in the result
				// intent; request code 11 matches the branch in onActivityResult.
				Intent intent = new Intent(Intent.ACTION_PICK,
						android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				intent.setType("image/jpg");
				intent.putExtra("crop", "circle");
				intent.putExtra("aspectX", 1); // 想要的宽高比例，这里是（1：1）
				intent.putExtra("aspectY", 1);
				intent.putExtra("outputX", 80);// 返回图片大小
				intent.putExtra("outputY", 80);
				intent.putExtra("return-data", true);
				startActivityForResult(intent, 11);
			}
		});
		
		this.mTVUpdatePassword.setOnClickListener(new TextView.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserInfoActivity.this, UpdatePasswordActivity.class);
				UserInfoActivity.this.startActivity(intent);
				
			}
		});
		this.mLLSaveInfo.setOnClickListener(new LinearLayout.OnClickListener(){

			@Override
			public void onClick(View v) {
				onUpdateUserInfo();
				
			}
			
		});
	}
	/**
	 * Does no checks on the device; each field is sent exactly as typed, empty strings included.
	 * The username comes from the shared user info rather than the read-only username view.
	 */
	private void onUpdateUserInfo(){
		String nickname = this.mETNickname.getText().toString();
		String phone = this.mETPhone.getText().toString();
		String email = this.mETEmail.getText().toString();
		
		if(mDialog == null){
			mDialog = new SSLoadingDialog(this);
		}
		mDialog.setMessage("正在提交数据");
		mDialog.show();
		String url = API.url_save_user_info;
		
		OSAction action = new HttpAction();
		ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
		pairs.add(new BasicNameValuePair("nickname",nickname));
		pairs.add(new BasicNameValuePair("phone",phone));
		pairs.add(new BasicNameValuePair("email",email));
		pairs.add(new BasicNameValuePair("photo",this.mPhotoData));
		pairs.add(new BasicNameValuePair("username",SSWallpaperApplication.getInstance().getUserInfo().username));
		OSHttp.postUrl(url, pairs, action);
	}
	/**
	 * Only request code 11 with RESULT_OK does any work; every other combination is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 结果码不等于取消时候
		if (requestCode == 10 && resultCode == RESULT_OK) {
			
		}else if (requestCode == 11 && resultCode == RESULT_OK) {
			// Uses the bitmap in the "data" extra first. If that is absent it loads the image from
			// the returned URI; if both fail it returns and leaves mPhotoData as it was.
			Bitmap bitmap = (Bitmap) data.getParcelableExtra("data");
			if(bitmap == null){
				// 图库只返回图片地址时，从地址读取
				try {
					bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(bitmap == null){
					return;
				}
			}
			BitmapDrawable bd = new BitmapDrawable(bitmap);

		    	// The later setImageBitmap replaces the drawable set just before it, so the bitmap
		    	// is what the view shows.
		    	mIVPhoto.setImageDrawable(bd);
		    	mIVPhoto.setImageBitmap(bitmap);	
		    	// Only encodes the image here; it reaches the server only when the user presses
		    	// save.
		    	mPhotoData = this.Bitmap2StrByBase64(bitmap);
		}
	}
	
	/**
	 * Compresses to JPEG at quality 100 in memory, then Base64-encodes with the DEFAULT flags,
	 * which insert line breaks into the output.
	 */
	public String  Bitmap2StrByBase64(Bitmap bit) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bit.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        byte[] bytes = bos.toByteArray();
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }
    /**
     * The reverse of the method above: decodes Base64 text and writes the raw bytes to savePath,
     * replacing any existing file. Any failure is thrown to the caller.
     */
    public void decoderBase64File(String base64Code, String savePath)throws Exception {
        byte[] buffer = Base64.decode(base64Code, Base64.DEFAULT);

        FileOutputStream out = new FileOutputStream(savePath);
        out.write(buffer);
        out.close();
    } 
    /**
     * An empty photo URL leaves the image view as it is. The cache path is the data path plus an
     * MD5-based name for the URL plus ".jpg", so the same URL always maps to the same file and a
     * new URL maps to a new one.
     */
    private void setPhotoUrl(){
    	final String url = SSWallpaperApplication.getInstance().getUserInfo().photo;   	
    	if(url.equals("")){
    		return;
    	}  	
    	Md5FileNameGenerator gererator = new Md5FileNameGenerator();
    	final String localfile = Paths.getDataPath() + gererator.generate(url) + ".jpg";
    	
    	File file = new File(localfile);    	
    	if(!file.exists()){
    		// Created on the calling UI thread, so handleMessage runs there and can touch the
    		// image view; the worker thread cannot.
    		final Handler handler = new Handler(){
        		@Override
    			public void handleMessage(Message msg){
    				switch(msg.what){
    				case 1:
    					String path = msg.getData().getString("localfile");
    					Uri uri = Uri.parse(path);               
    					UserInfoActivity.this.mIVPhoto.setImageURI(uri);              
    				}
    			}
        	};
        	// The worker downloads to localfile, then posts message what=1 carrying that path once
        	// downloadFile returns. The handler then sets the image from the path.
        	new Thread(new Runnable(){
    			@Override
    			public void run() {
    				Bundle data = new Bundle();
    				data.putString("localfile", localfile);
    				OSHttp.downloadFile(url, localfile);
    				Message msg = new Message();
    				msg.what = 1;
    				msg.setData(data);
    				handler.sendMessage(msg);
    			}        	
    		}).start();
    		
    	}
    	else{
    		// Cache hit: the image is set straight from the file path with no network call.
    		Uri uri = Uri.parse(localfile);            
    		this.mIVPhoto.setImageURI(uri);   
    	}
    	
    }
	class HttpAction implements OSAction{


		@Override
		public void doingAction(int value) {
			
		}

		@Override
		public Object willdoAction() {
			return null;
		}

		@Override
		public void doneAction(Object result) {
			// A null or "-1" result is handled the same way as in the password screens.
			if(result == null || result.toString().equals("-1")){
				if(mDialog != null){
					mDialog.dismiss();
				}
				Toast.makeText(UserInfoActivity.this, R.string.network_error_message, Toast.LENGTH_SHORT).show();
				return;
			}
			JSONObject json = null;
			try {
				json = new JSONObject(result.toString());
				int status = Integer.valueOf(json.getString("status"));
				String message = json.getString("msg");
				
				if(status == 1){
					// A successful reply is also read for photo_url; an empty value keeps the
					// current photo.
					String photo_url = json.getString("photo_url");
					UserInfo user = SSWallpaperApplication.getInstance().getUserInfo();
					// The shared UserInfo is updated from the views, not from fields in the server
					// reply.
					user.nickname = UserInfoActivity.this.mETNickname.getText().toString();
					user.email = UserInfoActivity.this.mETEmail.getText().toString();	
					if(!photo_url.equals("")){
						user.photo = photo_url;
						Md5FileNameGenerator gererator = new Md5FileNameGenerator();
				    	// Deletes any cached file for the returned URL before calling setPhotoUrl.
				    	// Its existence check then fails, so it downloads the server's copy
				    	// instead of showing an older file.
				    	final String localfile = Paths.getDataPath() + gererator.generate(photo_url) + ".jpg";
				    	File file = new File(localfile);
				    	file.delete();
				    	UserInfoActivity.this.setPhotoUrl();
					}
					user.phone = UserInfoActivity.this.mETPhone.getText().toString();	
					// Stores the changed object back through the application.
					SSWallpaperApplication.getInstance().setUser(user);

					/* 将数据返回 */
					Intent intent = new Intent();
					intent.putExtra("status", "ok");
					// Sets the result without finishing; the screen stays open and the result is
					// delivered when the user leaves it.
					setResult(RESULT_OK, intent);
				}
				
				// Runs for both success and failure: the dialog closes and the server's msg is
				// shown.
				if(mDialog != null){
					mDialog.dismiss();
				}
				Toast.makeText(UserInfoActivity.this, message, Toast.LENGTH_SHORT).show();			
				return;
			} catch (JSONException e) {
				if(mDialog != null){
					mDialog.dismiss();
				}
				Toast.makeText(UserInfoActivity.this, R.string.network_failed_message, Toast.LENGTH_SHORT).show();	
				e.printStackTrace();
				return;
			}
	
		}
		
	}
}
