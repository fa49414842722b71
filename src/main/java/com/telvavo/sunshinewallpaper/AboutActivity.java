/*
 * Shows the about screen. Its back button just finishes the activity, and the version line is
 * filled from the app's format string and the application's version name.
 */
package com.telvavo.sunshinewallpaper;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telvavo.sunshinewallpaper.core.SSWallpaperApplication;

public class AboutActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		findViewById(R.id.nav_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView)findViewById(R.id.textView2)).setText(getString(R.string.app_version, SSWallpaperApplication.getInstance().getVersionName()));
	}
}
