/*
 * Backs a list of wallpaper comments: server JSON is parsed into WallpaperComment items in
 * mlistData, and getView binds each one to a recycled row through a ViewHolder. Each row's like
 * and reply buttons call setCommentGood and setCommentReply. These send requests through OSHttp,
 * then update the shared WallpaperComment object, and its counter view only if the row still shows
 * that comment. A successful reply is parsed back and inserted at the top of the list. mOffset
 * counts comments added so far, and clearAll resets it together with the list.
 */
package com.telvavo.sunshinewallpaper.adpaters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvavo.common.utils.OSAction;
import com.telvavo.sunshinewallpaper.R;
import com.telvavo.sunshinewallpaper.action.DialogAction;
import com.telvavo.sunshinewallpaper.core.SSWallpaperApplication;
import com.telvavo.sunshinewallpaper.models.WallpaperComment;
import com.telvavo.sunshinewallpaper.utils.API;
import com.telvavo.sunshinewallpaper.utils.OSHttp;
import com.telvavo.sunshinewallpaper.widgets.SSCommentDialog;
import com.telvavo.sunshinewallpaper.widgets.SSConfirmDialog;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WallpaperCommentsAdapter extends BaseAdapter {
	
	private LayoutInflater mInflater;
	private ArrayList<WallpaperComment> mlistData = new ArrayList<WallpaperComment>();// 评论列表  
    private int mWallpaperid = 0;			// 代表壁纸的id 标识是哪个壁纸的评论列表
    /**
     * Grows by one for every comment added by any appendData overload and returns to 0 in
     * clearAll, so it matches getCount unless setOffset overrides it.
     */
    private int mOffset = 0;
	
	public WallpaperCommentsAdapter(Context context) {
		super();
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
	}
	
	/**
	 * Parses each array element with the same field mapping as the single-object overloads;
	 * numeric fields arrive as strings and go through Integer.valueOf. Callers must call
	 * notifyDataSetChanged themselves.
	 */
	public void appendData(JSONArray jsonArray) {
		int len = jsonArray.length();
        try {
            for (int i = 0; i < len; ++i) {
            	JSONObject json = jsonArray.getJSONObject(i);
            	WallpaperComment item = new WallpaperComment();

            	item.id = Integer.valueOf(json.getString("id"));
            	item.user_id = Integer.valueOf(json.getString("uid"));
            	item.wallpaper_id = Integer.valueOf(json.getString("wid"));
            	item.username = json.getString("username");
            	item.nickname = json.getString("nickname");
            	item.photo = json.getString("photo");
            	item.post_time = json.getString("post_time");
            	item.content = json.getString("content");
            	item.reply_num = Integer.valueOf(json.getString("comment_num"));
            	item.good_num = Integer.valueOf(json.getString("good_num"));

            	mlistData.add(item);
            }
            // Added only after the whole loop, so a JSONException partway through leaves the
            // earlier items in the list but mOffset unchanged.
            mOffset += len;
        } catch (JSONException e) {
            e.printStackTrace();
        }
	}
	
	public void appendData(JSONObject json) {
		WallpaperComment item = new WallpaperComment();
    	try {
			item.id = Integer.valueOf(json.getString("id"));
			item.user_id = Integer.valueOf(json.getString("uid"));
			item.wallpaper_id = Integer.valueOf(json.getString("wid"));
			item.username = json.getString("username");
			item.nickname = json.getString("nickname");
			item.photo = json.getString("photo");
			item.post_time = json.getString("post_time");
			item.content = json.getString("content");
			item.reply_num = Integer.valueOf(json.getString("comment_num"));
			item.good_num = Integer.valueOf(json.getString("good_num"));
			
			mlistData.add(item);
	    	 mOffset += 1;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Inserts at the given index instead of appending; PostCommentHttpAction uses index 0 so a new
	 * reply shows as the first row.
	 */
	public void appendData(int position, JSONObject json) {
		WallpaperComment item = new WallpaperComment();
    	try {
			item.id = Integer.valueOf(json.getString("id"));
			item.user_id = Integer.valueOf(json.getString("uid"));
			item.wallpaper_id = Integer.valueOf(json.getString("wid"));
			item.username = json.getString("username");
			item.nickname = json.getString("nickname");
			item.photo = json.getString("photo");
			item.post_time = json.getString("post_time");
			item.content = json.getString("content");
			item.reply_num = Integer.valueOf(json.getString("comment_num"));
			item.good_num = Integer.valueOf(json.getString("good_num"));
			
			mlistData.add(position, item);
	    	 mOffset += 1;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void setWallpaperid(int wallpaperid) {
		mWallpaperid = wallpaperid;
	}
	
	public void setOffset(int offset) {
		mOffset = offset;
	}
	
	public int getWallpaperid() {
		return mWallpaperid;
	}
	
	public int getOffset() {
		return mOffset;
	}
	
	/**
	 * Unlike appendData, this refreshes the list view itself.
	 */
	public void clearAll() {
		mlistData.clear();
		mOffset = 0;
		notifyDataSetChanged();
	}
	
	public int getCount() {
		return mlistData.size();
	}

	public WallpaperComment getItem(int position) {
		return mlistData.get(position);
	}

	/**
	 * Every row reports id 0.
	 */
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		final WallpaperComment item = getItem(pos);
		
		ViewHolder holder;
		// A new row is inflated and its child views looked up only when the list has no recycled
		// row to reuse; recycled rows keep their ViewHolder in the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.listview_comment_item, null);
			
			holder = new ViewHolder();
			holder.mivPhoto = (ImageView)convertView.findViewById(R.id.iv_user_photo);
			holder.mtvUsername = (TextView)convertView.findViewById(R.id.tv_username);
			holder.mtvPostTime = (TextView)convertView.findViewById(R.id.tv_post_time);
			holder.mtvContent = (TextView)convertView.findViewById(R.id.tv_comment_content);
			holder.mivGood = (ImageView)convertView.findViewById(R.id.iv_good);
			holder.mivReplyComment = (ImageView)convertView.findViewById(R.id.iv_comment);
			holder.mtvCommentGoodNum = (TextView)convertView.findViewById(R.id.tv_comment_good);
			holder.mtvCommentReplyNum = (TextView)convertView.findViewById(R.id.tv_comment_reply);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.mtvUsername.setText(item.username);
		holder.mtvContent.setText(item.content);
		holder.mtvPostTime.setText(item.post_time);
		holder.mtvCommentGoodNum.setText(String.valueOf(item.good_num));
		holder.mtvCommentReplyNum.setText(String.valueOf(item.reply_num));
		// 行视图会被复用：赞的状态跟着评论走，数字视图记下它显示的是哪条评论
		holder.mivGood.setSelected(item.good);
		// The callbacks compare these tags with their comment, so a counter is only rewritten
		// while its row still shows that comment.
		holder.mtvCommentGoodNum.setTag(item);
		holder.mtvCommentReplyNum.setTag(item);
		final TextView goodNumView = holder.mtvCommentGoodNum;
		final TextView replyNumView = holder.mtvCommentReplyNum;
		final int wallpaper_id = item.wallpaper_id;
		
		holder.mivGood.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A comment can be liked only once: the selected state and item.good are set
				// before the request is sent, and a failed request does not clear them.
				if (!v.isSelected()) {
					v.setSelected(true);
					item.good = true;
					// 提交到服务器
					setCommentGood(item, goodNumView);
				}
			}
		});
		
		holder.mivReplyComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				setCommentReply(v, item, wallpaper_id, replyNumView);
			}		
		});
		
		return convertView;
	}
	
	// 对指定相应id的评论 赞一下 更新点赞数
	private void setCommentGood(final WallpaperComment item, final TextView tv) {
		String url = API.url_comment_good;
		// The comment id fills the URL placeholder, e.g. id 42 turns "{id}" into "42".
		url = url.replace("{id}", item.id + "");
		OSAction action = new OSAction() {

			@Override
			public Object willdoAction() {
				// do nothing
				return null;
			}

			@Override
			public void doneAction(Object result) {
				// A null result or the string "-1" counts as a failed request, so the count is not
				// raised.
				if (result == null || result.toString().equals("-1") || tv == null) {
					return;
				}
				
				// The model is updated even when the row has been reused, so the new count shows
				// the next time getView binds this comment.
				item.good_num++;
				// 行视图已复用给别的评论时不改它的数字
				if (tv.getTag() == item) {
					tv.setText(String.valueOf(item.good_num));
				}
			}

			@Override
			public void doingAction(int percent) {
				//do nothing
			}
			
		};
		OSHttp.getUrl(url, action);
	}
	
	// 对指定相应评论回复、post 更新回复数
	private void setCommentReply(final View v, final WallpaperComment item, final int wallpaper_id, final TextView replyNumView) {
		// Guests get a confirm dialog instead of the reply dialog; choosing to log in starts the
		// activity registered for the login action and closes the dialog.
		if (!SSWallpaperApplication.getInstance().isLogin()) {
			final SSConfirmDialog dialog = new SSConfirmDialog(v.getContext());
			dialog.setTitle("温馨提示");
			dialog.setMessage("登陆后才可以评论，是否登录？");
			dialog.setAction(new DialogAction() {
				@Override
				public void onEnsure(Bundle bundle) {}

				@Override
				public void onEnsure() {
					// 实现登陆

					Intent intent = new Intent();
					intent.setAction("com.telvavo.sunshinewallpaper.login");
					v.getContext().startActivity(intent);
					
					dialog.dismiss();
				}

				@Override
				public void onCancel() {
					dialog.dismiss();
				}});
			dialog.show();
			
			return;
		}
		
		final SSCommentDialog dialog = new SSCommentDialog(v.getContext());
		dialog.setTitle(R.string.reply_comment);
		dialog.setAction(new DialogAction() {
			@Override
			public void onEnsure(Bundle bundle) {
				// The reply text comes from the comment dialog's bundle under the key "content".
				String content = bundle.getString("content");
				// Replies shorter than 10 characters return here without a request, e.g. a
				// 9-character reply is never posted.
				if (content.equals("") || content.length() < 10) {
					return;
				}
				
				// 服务器接口返回的是成功的comment 因此会刷新列表
				PostCommentHttpAction action = new PostCommentHttpAction(dialog, item, replyNumView);
				
				String url = API.url_post_comment;
				ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("wallpaper_id", wallpaper_id + ""));
				params.add(new BasicNameValuePair("user_id", SSWallpaperApplication.getInstance().getUserInfo().id + ""));
				// pid is the id of the comment being answered, which makes the post a reply to it
				// rather than a top-level comment.
				params.add(new BasicNameValuePair("pid", item.id+""));
				params.add(new BasicNameValuePair("content",content));
				
				OSHttp.postUrl(url, params, action);
			}

			@Override
			public void onEnsure() {
			}

			@Override
			public void onCancel() {
			}});
		dialog.show();
		
	}
	
	/* post 请求 发送评论 显示在界面上 */
	public class PostCommentHttpAction implements OSAction {
		/**
		 * Holds the dialog to close, the parent comment whose reply count rises, and that
		 * comment's reply-count view, which is checked by tag before it is written.
		 */
		private SSCommentDialog mDialog;
		private WallpaperComment mItem;
		private TextView mTv;
		
		public PostCommentHttpAction(SSCommentDialog dialog, WallpaperComment item, TextView replyNumView) {
			mDialog = dialog;
			mItem = item;
			mTv = replyNumView;
		}
		
		@Override
		public Object willdoAction() {
			if (mDialog != null)
				mDialog.dismiss();
			return null;
		}

		@Override
		public void doneAction(Object result) {
			// A null result or "-1" means the post failed; nothing changes and no message is
			// shown.
			if (result == null || result.toString().equals("-1")) {
				return;
			}
			
			try {
				JSONObject json = new JSONObject(result.toString());
				
				// The response is JSON with a status, a msg, and for status 1 the stored comment.
				int status = Integer.valueOf(json.getString("status"));
				
				String msg = json.getString("msg");	
				// On success the parent's reply count goes up, and the returned comment is
				// inserted at row 0 and shown through notifyDataSetChanged.
				if (status == 1) {
					mItem.reply_num++;
					if (mTv != null && mTv.getTag() == mItem) {
						mTv.setText(String.valueOf(mItem.reply_num));
					}
					JSONObject comment = json.getJSONObject("comment");
					// 将评论显示在列表首行
					appendData(0, comment);
					notifyDataSetChanged();
					
				} else {
					// Any other status shows the server's msg as a toast, using the dialog's
					// context.
					Toast.makeText(mDialog.getContext(), msg, Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}

		@Override
		public void doingAction(int percent) {}
		
	}
	
	/**
	 * Caches a row's child views so findViewById runs only when a row is first inflated.
	 */
	class ViewHolder {
		ImageView mivPhoto;
		TextView mtvUsername;
		TextView mtvPostTime;
		TextView mtvContent;
		ImageView mivGood;
		ImageView mivReplyComment;
		TextView mtvCommentGoodNum;
		TextView mtvCommentReplyNum;
	}

}
