/*
 * Login screen that posts a username and password and shows a loading dialog while waiting. On
 * success it stores the returned user on the application and returns RESULT_OK with status "ok" to
 * its caller. Links open the forgot-password screen and, for result, the register screen. The
 * server reply reaches HttpAction.doneAction, which alone decides whether the screen closes. The
 * dialog is created lazily in onLogin and released in onStop, and page views are reported to
 * MobclickAgent between onResume and onPause under TAG.
 */
package com.telvavo.sunshinewallpaper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telvavo.common.utils.OSAction;
import com.telvavo.sunshinewallpaper.core.SSWallpaperApplication;
import com.telvavo.sunshinewallpaper.models.UserInfo;
import com.telvavo.sunshinewallpaper.models.db.DBConfig;
import com.telvavo.sunshinewallpaper.utils.API;
import com.telvavo.sunshinewallpaper.utils.OSHttp;
import com.telvavo.sunshinewallpaper.widgets.SSLoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

	private Button mBtnBack;
	private EditText mEtUsername;
	private EditText mEtPassword;
	private CheckBox mCbSavePassword;
	private TextView mTvForPassword;
	private TextView mTvRegister;
	private LinearLayout mLLLogin;
	private SSLoadingDialog mDialog;
	/**
	 * Page name given to both MobclickAgent.onPageStart and onPageEnd, so the two calls refer to
	 * the same page.
	 */
	private static final String TAG = "LoginActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_login);

		initView();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Because the dialog is released on stop, onLogin builds a new one on the next attempt.
		if(mDialog != null) {
			mDialog.hide();
			mDialog.dismiss();
			mDialog = null;
		}
		
	}

	
	private void initView() {
		mBtnBack = (Button) findViewById(R.id.nav_back);
		mEtUsername = (EditText) findViewById(R.id.login_username);
		mEtPassword = (EditText) findViewById(R.id.login_password);
		mCbSavePassword = (CheckBox) findViewById(R.id.cb_isSavePwd);
		mTvForPassword = (TextView) findViewById(R.id.tvFgPwd);
		mTvRegister = (TextView) findViewById(R.id.tvRegister);
		mLLLogin = (LinearLayout) findViewById(R.id.btnLogin);
		
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();		
			}
		});
		
		mTvForPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(LoginActivity.this,ForgetPasswordActivity.class);
				startActivity(intent);
			}
		});
		
		mTvRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(LoginActivity.this,RegisterActivity.class);
				startActivityForResult(intent, 10);
			}
		});
		
		mLLLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onLogin();
			}
		});
	}
	
	private void onLogin() {
		String username = mEtUsername.getText().toString();
		String password = mEtPassword.getText().toString();
		
		// Empty fields stop the request with a toast. The username check comes first, so when both
		// fields are empty only the username message shows.
		if(username.equals("")) {
			Toast.makeText(LoginActivity.this, R.string.login_username_message,Toast.LENGTH_SHORT).show();
		}
		else if(password.equals("")) {
			Toast.makeText(LoginActivity.this, R.string.login_password_message,Toast.LENGTH_SHORT).show();
		}
		else {
			if(mDialog == null) {
				mDialog = new SSLoadingDialog(this);
			}
			
			mDialog.setMessage("正在登录");
			mDialog.show();
			
			String url = API.url_login_user;
			HttpAction action = new HttpAction();
			ArrayList<BasicNameValuePair> param = new ArrayList<BasicNameValuePair>();
			param.add(new BasicNameValuePair("username",username));
			param.add(new BasicNameValuePair("password",password));
			// The reply arrives later through action.doneAction; nothing here waits for it.
			OSHttp.postUrl(url, param, action);
		}
	}
	
	@Override  
    protected void onPause() {  
        super.onPause();  
        // Closes the page that onResume opened under the same TAG.
        MobclickAgent.onPageEnd(LoginActivity.TAG);
        MobclickAgent.onPause(this);  
    }  
    @Override  
    protected void onResume() {  
        super.onResume();  
        MobclickAgent.onPageStart(LoginActivity.TAG);
        MobclickAgent.onResume(this);  
    } 
	
	class HttpAction implements OSAction {
		public Object willdoAction() {
			return null;
		}
		
		public void  doingAction(int rate) {
	
		}
		
		public void  doneAction(Object obj) {
			// A null result or the text "-1" counts as a network failure, so the dialog is
			// dismissed and a toast is shown.
			if (obj == null || obj.toString().equals("-1")) {
				if (mDialog != null)
					mDialog.dismiss();
				Toast.makeText(LoginActivity.this, R.string.network_error_message, Toast.LENGTH_SHORT).show();
			} else {
				try {
					JSONObject json = new JSONObject(obj.toString());
					// status and id come back as strings and are parsed to integers. Status 1 is
					// success; any other value shows msg and leaves the screen open.
					int status = Integer.valueOf(json.getString("status"));
					String msg = json.getString("msg");

					if (status == 1) {
						// fetch user object.
						UserInfo user = new UserInfo();
						user.id = Integer.valueOf(json.getString("id"));
						user.username = json.getString("username");
						user.nickname = json.getString("nickname");
						user.email = json.getString("email");
						user.photo = json.getString("photo");
						user.phone = json.getString("phone");

						// The user object is set on the shared application instance, so it
						// outlives this activity.
						SSWallpaperApplication.getInstance().setUser(user);

						// With the checkbox ticked, three config rows are written in order:
						// autologin 1, then the username, then the password, as currently typed in
						// the fields. One DBConfig object is reused, with its name and value
						// changed between addConfig calls.
						if (mCbSavePassword.isChecked()) {
							DBConfig config = new DBConfig();
							config.name = "autologin";
							config.value = "1";
							SSWallpaperApplication.getInstance().getDatabase().addConfig(config);
							config.name = "username";
							config.value = mEtUsername.getText().toString();
							SSWallpaperApplication.getInstance().getDatabase().addConfig(config);
							config.name = "password";
							config.value = mEtPassword.getText().toString();
							SSWallpaperApplication.getInstance().getDatabase().addConfig(config);
						}

						if (mDialog != null)
							mDialog.dismiss();

						Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();

						/* 将数据返回 */
						Intent intent = new Intent();
						// A status extra of "ok" together with RESULT_OK tells the caller that the
						// login succeeded.
						intent.putExtra("status", "ok");
						setResult(RESULT_OK, intent);
						finish();

					} else {
						Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
						if (mDialog != null)
							mDialog.dismiss();
					}
				} catch (JSONException e) {
					// A reply that is not the expected JSON, or that lacks any key read above,
					// ends here with a failure toast and leaves the screen open.
					if (mDialog != null)
						mDialog.dismiss();
					Toast.makeText(LoginActivity.this, R.string.network_failed_message, Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		}
	}

}
