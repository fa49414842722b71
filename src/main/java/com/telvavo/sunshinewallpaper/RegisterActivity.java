/*
 * Registration form that checks username, password and confirmation locally, then posts username,
 * password, nickname and device id to API.url_reg_user through OSHttp. A loading dialog shows
 * during the request, and HttpAction receives the reply. doneAction parses a JSON body with
 * "status" and "msg". Status 1 closes the screen, and every outcome dismisses the dialog and shows
 * a toast. The dialog is created on demand, reused across submissions and released in onStop.
 */
package com.telvavo.sunshinewallpaper;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.telvavo.common.utils.OSAction;
import com.telvavo.sunshinewallpaper.core.SSWallpaperApplication;
import com.telvavo.sunshinewallpaper.utils.API;
import com.telvavo.sunshinewallpaper.utils.OSHttp;
import com.telvavo.sunshinewallpaper.widgets.SSLoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity{
	private static final String TAG = "RegisterActivity";
	private Button mBtnBack;
	/**
	 * Null until the first submission and set back to null in onStop, so the next submission
	 * builds a new one.
	 */
	private SSLoadingDialog mDialog;
	private EditText mEtRegUsername;
	private EditText mEtRegPassword;
	private EditText mEtRegConfirmPassword;
	private EditText mEtRegNickname;
	private LinearLayout mLLRegister;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_register);
		
		initView();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// The callbacks in HttpAction check mDialog for null because this step can clear it before
		// the reply arrives.
		if(mDialog != null){
			mDialog.hide();
			mDialog.dismiss();
			mDialog = null;
		}
	}
	
	private void initView() {
		mBtnBack = (Button) findViewById(R.id.nav_back);
		mEtRegUsername = (EditText) findViewById(R.id.register_username);
		mEtRegPassword = (EditText) findViewById(R.id.register_password);
		mEtRegConfirmPassword = (EditText) findViewById(R.id.register_confirm_password);
		mEtRegNickname = (EditText) findViewById(R.id.register_nickname);
		mLLRegister = (LinearLayout) findViewById(R.id.btnRegister);

		mBtnBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		mLLRegister.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				onRegister();
			}
		});
	}

	private void onRegister() {
		String username = mEtRegUsername.getText().toString();
		String password = mEtRegPassword.getText().toString();
		String confirm_password = mEtRegConfirmPassword.getText().toString();
		String nickname = mEtRegNickname.getText().toString();
		
		// Checks run in order and only the first failure is shown: empty username, empty password,
		// then mismatch. Example: "abc" against "abd" shows register_password_not_match and sends
		// nothing. Whitespace counts as input, and the nickname is not checked.
		if(username.equals("")){
			Toast.makeText(this, R.string.login_username_message, Toast.LENGTH_SHORT).show();
		}else if(password.equals("")){
			Toast.makeText(this, R.string.login_password_message, Toast.LENGTH_SHORT).show();
		}else if(!password.equals(confirm_password)){
			Toast.makeText(this, R.string.register_password_not_match, Toast.LENGTH_SHORT).show();
		}else{
			if(mDialog == null){
				mDialog = new SSLoadingDialog(this);
			}
			
			mDialog.setMessage(R.string.register_task_message);
			mDialog.show();
			
			String url = API.url_reg_user;
			// An inner class, so the callback can reach mDialog, finish() and the activity
			// context.
			OSAction action = new HttpAction();
			ArrayList<BasicNameValuePair> lists = new ArrayList<BasicNameValuePair>();
			lists.add(new BasicNameValuePair("username", username));
			lists.add(new BasicNameValuePair("password", password));
			lists.add(new BasicNameValuePair("nickname", nickname));
			lists.add(new BasicNameValuePair("deviceId", SSWallpaperApplication.getInstance().getDeviceIdString() + "test"));
			
			OSHttp.postUrl(url,  lists,  action);	
		}
		
	}

	class HttpAction implements OSAction{

		@Override
		public Object willdoAction() {
			return null;
		}

		@Override
		public void doingAction(int rate) {
			
		}

		@Override
		public void doneAction(Object data) {
			// No data or the string "-1" is treated as a network failure, unlike a malformed body.
			if(data == null || data.toString().equals("-1")){
				if(mDialog != null)
					mDialog.dismiss();
				Toast.makeText(RegisterActivity.this, R.string.network_error_message, Toast.LENGTH_SHORT).show();
			}else{
				JSONObject json;
				try {
					json = new JSONObject(data.toString());
					
					// status arrives as a string and is converted; only 1 counts as success.
					int status = Integer.valueOf(json.getString("status"));
					String message = json.getString("msg");
							
					if(status == 1){
						// finish() only schedules closing, so the dismissal and the server's
						// message toast below still run.
						finish();
					}
					
					if(mDialog != null)
						mDialog.dismiss();
					
					Toast.makeText(RegisterActivity.this, message, Toast.LENGTH_SHORT).show();
					
				} catch (JSONException e) {
					if(mDialog != null)
						mDialog.dismiss();
					// Unparsable JSON gets network_failed_message, which differs from the
					// network_error_message used when there is no reply.
					Toast.makeText(RegisterActivity.this, R.string.network_failed_message, Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
			
		}
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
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
