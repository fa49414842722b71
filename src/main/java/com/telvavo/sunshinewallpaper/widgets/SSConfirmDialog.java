/*
 * Shows a styled yes/no confirmation dialog. The constructor inflates its layout and keeps
 * references to the title, message and two buttons. setTitle and setMessage fill in the text, and
 * setAction forwards each button click to a DialogAction.
 */
package com.telvavo.sunshinewallpaper.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvavo.sunshinewallpaper.R;
import com.telvavo.sunshinewallpaper.action.DialogAction;

public class SSConfirmDialog extends Dialog {
	
	private TextView mTitle;
	
	private TextView mMessage;
	
	private TextView mBtnEnsure;
	
	private TextView mBtnCancel;

	public SSConfirmDialog(Context context) {
		super(context, R.style.dialog);
		// The layout is inflated without a parent, so its size comes from the MATCH_PARENT params
		// passed to setContentView.
		View child = LayoutInflater.from(context).inflate(
			R.layout.dialog_confirm_delete, null);
		
		mTitle = (TextView) child.findViewById(R.id.tv_title);
		mMessage = (TextView) child.findViewById(R.id.iv_message);
		mBtnEnsure = (TextView) child.findViewById(R.id.btn_ensure);
		mBtnCancel = (TextView) child.findViewById(R.id.btn_cancel);
		
		this.setContentView(child, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
	}
	
	public void setTitle(String title) {
		mTitle.setText(title);
	}
	
	public void setMessage(String message) {
		mMessage.setText(message);
	}
	
	/**
	 * Neither listener closes the dialog, so dismissing it is left to the action, and before this
	 * call the buttons do nothing.
	 */
	public void setAction(final DialogAction action) {
		mBtnEnsure.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				action.onEnsure();
			}
		});
		
		mBtnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				action.onCancel();
			}
		});
	}
}
