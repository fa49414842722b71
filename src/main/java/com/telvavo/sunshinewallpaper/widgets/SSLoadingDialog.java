/*
 * Presents a modal busy indicator made of an animated icon and an optional message. Both are built
 * once in the constructor, and the animation restarts each time the dialog is shown.
 */
package com.telvavo.sunshinewallpaper.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvavo.sunshinewallpaper.R;

public class SSLoadingDialog extends Dialog {
	
	private ImageView mIvPreload;
	private TextView  mTvMessage;
	private Animation animation;

	public SSLoadingDialog(Context context) {
		super(context, R.style.dialog);
		
		// The back key cannot cancel this dialog, so its owner must dismiss it in code.
		this.setCancelable(false);
		
		View layout = LayoutInflater.from(context).inflate(
			R.layout.dialog_loading, null);
		
		mIvPreload = (ImageView) layout.findViewById(R.id.iv_preload_icon);
		mTvMessage  = (TextView) layout.findViewById(R.id.tv_preload_message);
		
		this.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		
		// The animation is loaded once here and reused by every later show call.
		animation = AnimationUtils.loadAnimation(context, R.anim.loading_quick);
	}
	
	@Override
	public void show() {
		// The icon animation starts before the window appears, so it is already running when the
		// dialog becomes visible.
		mIvPreload.startAnimation(animation);
		super.show();
	}
	
	public void setMessage(String message) {
		mTvMessage.setText(message);
	}
	
	public void setMessage(int resId) {
		mTvMessage.setText(resId);
	}
}
