/*
 * Builds a styled dialog for typing a comment. The constructor inflates the layout and keeps
 * references to its title, text field and two buttons, and setAction wires those buttons to a
 * caller-supplied DialogAction. Confirming passes the typed text to the action and leaves the
 * dialog open. Cancelling closes the dialog first and then notifies the action.
 */
package com.telvavo.sunshinewallpaper.widgets;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvavo.sunshinewallpaper.R;
import com.telvavo.sunshinewallpaper.action.DialogAction;

public class SSCommentDialog extends Dialog {
	
	private TextView mTitle;
	
	private EditText mContent;
	
	private TextView mBtnEnsure;
	
	private TextView mBtnCancel;

	public SSCommentDialog(Context context) {
		super(context, R.style.dialog);
		// The layout is inflated with no parent, so its root layout attributes are dropped; the
		// explicit MATCH_PARENT params below size the content instead.
		View child = LayoutInflater.from(context).inflate(
			R.layout.dialog_post_comment, null);
		
		mTitle = (TextView) child.findViewById(R.id.tv_title);
		mContent = (EditText) child.findViewById(R.id.et_comment_content);
		mBtnEnsure = (TextView) child.findViewById(R.id.btn_ensure);
		mBtnCancel = (TextView) child.findViewById(R.id.btn_cancel);
		
		this.setContentView(child, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
	}
	
	public void setTitle(String title) {
		mTitle.setText(title);
	}
	
	@Override
	public void setTitle(int resId) {
		mTitle.setText(resId);
	}
	
	/**
	 * Until this is called the buttons have no listeners, so clicking them does nothing.
	 */
	public void setAction(final DialogAction action) {
		mBtnEnsure.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Bundle extra = new Bundle();
				// The typed text travels under the key "content", and an empty field yields an
				// empty string rather than null.
				extra.putString("content", mContent.getText().toString());
				action.onEnsure(extra);
			}
		});
		
		mBtnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hide();
				action.onCancel();
			}
		});
	}
	
	@Override
	public void show() {
		super.show();
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.isActive();
	}
	
	@Override
	public void hide() {
		super.hide();
		super.dismiss();
	}
}
