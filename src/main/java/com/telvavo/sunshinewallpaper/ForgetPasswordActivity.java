/*
 * Screen that collects a username and email, posts them to the forgot-password endpoint, and shows
 * a loading dialog until the reply arrives. The reply reaches HttpAction.doneAction. On status 1
 * it opens ValidatePasswordActivity for result with request code 10, and onActivityResult closes
 * this screen once that screen returns status "ok". The dialog is created lazily in onPostData and
 * destroyed in onStop, so it is rebuilt on the next submit.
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
import com.telvavo.sunshinewallpaper.utils.API;
import com.telvavo.sunshinewallpaper.utils.OSHttp;
import com.telvavo.sunshinewallpaper.widgets.SSLoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPasswordActivity extends Activity {

	private Button mBtnBack = null;
	private EditText mETUsername = null;
	private EditText mETEmail = null;
	private LinearLayout mLLEnter = null;
	private SSLoadingDialog mDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_password);

		initView();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// The dialog is dropped when the screen stops so it is not left attached. onPostData
		// creates a new one if needed.
		if(mDialog != null) {
			mDialog.hide();
			mDialog.dismiss();
			mDialog = null;
		}
		
	}

	
	private void initView() {
		mBtnBack = (Button) findViewById(R.id.nav_back);
		mETUsername = (EditText) findViewById(R.id.forgetpassword_username);
		mETEmail = (EditText) findViewById(R.id.forgetpassword_email);
		mLLEnter = (LinearLayout) findViewById(R.id.btnForgetpassword);
		
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();		
			}
		});
		
		mLLEnter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPostData();
			}
		});
	}
	
	private void onPostData() {
		String username = mETUsername.getText().toString();
		String email = mETEmail.getText().toString();
		
		// Both fields are checked only for being empty, and a blank field shows a toast and sends
		// nothing. The email toast uses the field's hint text as its message.
		if(username.equals("")) {
			Toast.makeText(this, R.string.login_username_message, Toast.LENGTH_SHORT).show();
			return;
		}
		if(email.equals("")) {
			Toast.makeText(this, mETEmail.getHint(), Toast.LENGTH_SHORT).show();
			return;
		}

		if(mDialog == null) {
			mDialog = new SSLoadingDialog(this);
		}
		
		mDialog.setMessage("正在提交数据");
		mDialog.show();
		
		String url = API.url_forget_password;
		HttpAction action = new HttpAction();
		ArrayList<BasicNameValuePair> param = new ArrayList<BasicNameValuePair>();
		param.add(new BasicNameValuePair("username",username));
		param.add(new BasicNameValuePair("email",email));
		// The result comes back later through action.doneAction; nothing here waits for it.
		OSHttp.postUrl(url, param, action);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Request code 10 matches the one used when ValidatePasswordActivity is started in
		// doneAction. Only a RESULT_OK reply whose status extra is "ok" finishes this screen.
		if(requestCode == 10) {
			if(resultCode == RESULT_OK) {
				String status = data.getStringExtra("status");
				if(status.equals("ok")) { // 校验成功，直接退出。
					finish();
				}
			}
		}
	}
	
	class HttpAction implements OSAction {
		public Object willdoAction() {
			return null;
		}
		
		public void  doingAction(int rate) {
		}
		
		public void  doneAction(Object obj) {
			// A null result or the text "-1" is treated as a network failure.
			if(obj == null || obj.toString().equals("-1")) {
				if(mDialog != null) mDialog.dismiss();
				Toast.makeText(ForgetPasswordActivity.this, R.string.network_error_message,Toast.LENGTH_SHORT).show();
			}
			else {
				try {
					JSONObject json = new JSONObject(obj.toString());
					// status arrives as a string and is parsed as an integer. A value of 1 means
					// the request was accepted; any other value only shows msg.
					int status = Integer.valueOf(json.getString("status"));
					String info = json.getString("msg");
					
					if(status == 1) {
						Intent intent = new Intent(ForgetPasswordActivity.this,ValidatePasswordActivity.class);
						// The username is read again from the field at reply time, so an edit made
						// while waiting changes what is passed on.
						intent.putExtra("username", mETUsername.getText().toString());
						startActivityForResult(intent, 10);
						Toast.makeText(ForgetPasswordActivity.this, info,Toast.LENGTH_SHORT).show();

					}
					else {
						Toast.makeText(ForgetPasswordActivity.this, info,Toast.LENGTH_SHORT).show();
					}
					
					if(mDialog != null) mDialog.dismiss();
				} catch (JSONException e) {
					// Input that is not the expected JSON, or that lacks status or msg, ends here
					// with a failure toast.
					if(mDialog != null) mDialog.dismiss();
					Toast.makeText(ForgetPasswordActivity.this, R.string.network_failed_message,Toast.LENGTH_SHORT).show();
					e.printStackTrace();
					return;
				}
			}
		}
	}

}
