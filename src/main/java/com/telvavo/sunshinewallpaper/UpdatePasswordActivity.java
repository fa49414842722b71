/*
 * Lets the signed-in user change their password. The screen reads the old, new and confirmation
 * fields, checks them on the device, then posts the username and the old and new passwords to the
 * update-password endpoint through OSHttp. The inner HttpAction gets the server reply in
 * doneAction, where it dismisses the loading dialog and either finishes with RESULT_OK or shows
 * the server's message. The dialog field is shared by three places: the submit path shows it, the
 * callback dismisses it, and onStop tears it down and clears it so the next submit builds a fresh
 * one.
 */
package com.telvavo.sunshinewallpaper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.telvavo.common.utils.OSAction;
import com.telvavo.sunshinewallpaper.core.SSWallpaperApplication;
import com.telvavo.sunshinewallpaper.utils.API;
import com.telvavo.sunshinewallpaper.utils.OSHttp;
import com.telvavo.sunshinewallpaper.widgets.SSLoadingDialog;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePasswordActivity extends Activity{
	private Button mBtnBack = null;
	private EditText mETOldPassword = null;
	private EditText mETNewPassword = null;
	private EditText mETConfirmNewPassword = null;
	private LinearLayout mLLEnter = null;
	/**
	 * Created lazily on the first submit and reused afterwards; because onStop may set it back to
	 * null, every dismiss in the callback checks for null first.
	 */
	private SSLoadingDialog mDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_password);	
		this.initView();
	}
	@Override
	protected void onStop(){
		super.onStop();
		// Hides, dismisses and drops the reference, so a reply that arrives after the screen has
		// stopped finds null and skips the dismiss.
		if(mDialog != null){
			mDialog.hide();
			mDialog.dismiss();
			mDialog = null;
		}
	}
	private void initView(){
		this.mBtnBack = (Button)this.findViewById(R.id.nav_back);
		this.mETOldPassword = (EditText)this.findViewById(R.id.updatepassword_old_password);
		this.mETNewPassword = (EditText)this.findViewById(R.id.update_password_new_password);
		this.mETConfirmNewPassword = (EditText)this.findViewById(R.id.update_password_confirm_new_password);
		this.mLLEnter = (LinearLayout)this.findViewById(R.id.btnUpdatePassword);
		
		this.mBtnBack.setOnClickListener(new Button.OnClickListener(){


			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		this.mLLEnter.setOnClickListener(new LinearLayout.OnClickListener(){
			@Override
			public void onClick(View v) {	
				onPostData();			
			}
			
		});
	}
	/**
	 * Runs the checks in a fixed order and stops at the first failure with a single toast: empty
	 * username, empty old password, empty new password, then a confirmation mismatch. For example,
	 * old "a", new "b" and confirm "c" pass the empty checks and fail on the mismatch. The
	 * confirmation value is never sent; only username, old_password and new_password go into the
	 * POST body.
	 */
	private void onPostData(){
		String username = SSWallpaperApplication.getInstance().getUserInfo().username;
		String old_password = this.mETOldPassword.getText().toString();
		String new_password = this.mETNewPassword.getText().toString();
		String confirm_new_password = this.mETConfirmNewPassword.getText().toString();
		// The username comes from the application-wide user info, not from a field on this screen.
		if(username.equals("")){
			this.showToast(R.string.validate_password_username);
			return;
		}
		if(old_password.equals("")){
			this.showToast(R.string.update_password_old_password);
			return;
		}
		if(new_password.equals("")){
			this.showToast(R.string.update_password_new_password);
			return;
		}
		// Exact string comparison; an empty new password never gets this far because the check
		// above has already returned.
		if(!confirm_new_password.equals(new_password)){	
			this.showToast(R.string.register_password_not_match);
			return;
		}
		if(mDialog == null){
			mDialog = new SSLoadingDialog(this);
		}
		mDialog.setMessage("正在提交数据");
		mDialog.show();
		String url = API.url_update_password;
		// Each submit gets its own HttpAction, and the server reply is delivered to its
		// doneAction.
		OSAction action = new HttpAction();
		ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
		pairs.add(new BasicNameValuePair("username",username));
		pairs.add(new BasicNameValuePair("old_password",old_password));
		pairs.add(new BasicNameValuePair("new_password",new_password));
		OSHttp.postUrl(url, pairs, action);
	}
	
	private void showToast(int resid){
		Toast.makeText(this, resid, Toast.LENGTH_SHORT).show();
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
			// A null result or the literal text "-1" is treated as a network failure: the dialog
			// closes and a generic network error toast is shown.
			if(result == null || result.toString().equals("-1")){
				if(mDialog != null){
					mDialog.dismiss();
				}
				Toast.makeText(UpdatePasswordActivity.this, R.string.network_error_message, Toast.LENGTH_SHORT).show();
				return;
			}
			JSONObject json = null;
			try {
				json = new JSONObject(result.toString());
				// The status arrives as a string and is parsed to an int. Only 1 counts as
				// success; any other value shows the server's msg and keeps the screen open.
				int status = Integer.valueOf(json.getString("status"));
				String message = json.getString("msg");
				
				if(status == 1){
					if(mDialog != null){
						mDialog.dismiss();
					}
					Toast.makeText(UpdatePasswordActivity.this, message, Toast.LENGTH_SHORT).show();		
					// The result intent carries status "ok" with RESULT_OK, so a caller that
					// started this screen for a result can see the change succeeded before the
					// screen finishes.
					Intent intent = new Intent();
					intent.putExtra("status", "ok");
					UpdatePasswordActivity.this.setResult(Activity.RESULT_OK, intent);		
					UpdatePasswordActivity.this.finish();			
					
				}
				else{
					if(mDialog != null){
						mDialog.dismiss();
					}
					Toast.makeText(UpdatePasswordActivity.this, message, Toast.LENGTH_SHORT).show();
				}
				return;
				
			} catch (JSONException e) {
				if(mDialog != null){
					mDialog.dismiss();
				}
				Toast.makeText(UpdatePasswordActivity.this, R.string.network_failed_message, Toast.LENGTH_SHORT).show();	
				e.printStackTrace();
				return;
			}	
		}
		
	}
}
