/*
 * Settings screen where each button acts directly in its click handler; the activity keeps no
 * state.
 */
package com.telvavo.sunshinewallpaper;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;

public class SettingActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

		((Button)findViewById(R.id.nav_back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.clear_cache).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears both the memory and the disk cache of the shared ImageLoader, so images
				// load again from their source; no message is shown.
				ImageLoader.getInstance().clearMemoryCache();
				ImageLoader.getInstance().clearDiskCache();
			}
		});
		findViewById(R.id.recovery_system).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// clear() restores the system's default wallpaper. The success toast shows
					// only if clear() does not throw; an IOException is only printed.
					WallpaperManager.getInstance(SettingActivity.this).clear();
					Toast.makeText(SettingActivity.this, R.string.recovery_system_success, Toast.LENGTH_SHORT).show();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		findViewById(R.id.about_us).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingActivity.this, AboutActivity.class));
			}
		});
	}
}
