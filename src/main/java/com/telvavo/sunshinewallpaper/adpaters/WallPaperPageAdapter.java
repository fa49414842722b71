/*
 * Builds each page of a wallpaper ViewPager from one JSON object in a shared array. Each page
 * shows the thumbnail, name and counters, loads the wallpaper's first comments and pages in more
 * as the comment list nears its end, and wires buttons for liking, commenting, sharing,
 * downloading and setting the wallpaper. Network calls go through OSHttp with OSAction callbacks,
 * and downloads go through the application's download service, which reports progress to a
 * Handler. The adapter-wide mLock flag is shared by every page, so a finished download starts at
 * most one wallpaper-setting thread at a time; the per-page Handler clears it again.
 */
package com.telvavo.sunshinewallpaper.adpaters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.telvavo.common.utils.OSAction;
import com.telvavo.sunshinewallpaper.ImageActivity;
import com.telvavo.sunshinewallpaper.R;
import com.telvavo.sunshinewallpaper.action.DialogAction;
import com.telvavo.sunshinewallpaper.core.SSWallpaperApplication;
import com.telvavo.sunshinewallpaper.models.DownloadInfo;
import com.telvavo.sunshinewallpaper.models.db.DBWallpaper;
import com.telvavo.sunshinewallpaper.utils.API;
import com.telvavo.sunshinewallpaper.utils.OSHttp;
import com.telvavo.sunshinewallpaper.utils.WallPaperBitmap;
import com.telvavo.sunshinewallpaper.widgets.SSCommentDialog;
import com.telvavo.sunshinewallpaper.widgets.SSConfirmDialog;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WallPaperPageAdapter extends PagerAdapter {

	private LayoutInflater inflater;
	private DisplayImageOptions options;
	private JSONArray jsonarray;
	/**
	 * Set on the UI thread when a finished download begins applying a wallpaper, and cleared by
	 * the page Handler h when the background thread reports back. While it is true, further 'over'
	 * messages from any page only show a percentage on the button.
	 */
	private boolean mLock = false;
	
	public WallPaperPageAdapter(Context context){
		inflater = LayoutInflater.from(context);
		// Empty or failed thumbnails fall back to the same drawable. RGB_565 takes 2 bytes per
		// pixel instead of the 4 of ARGB_8888, and each view is cleared before loading so no stale
		// bitmap shows while the new one arrives.
		options = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.logoglay64)
			.showImageOnFail(R.drawable.logoglay64)
			.resetViewBeforeLoading(true)
			.cacheOnDisk(true)
			.imageScaleType(ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.considerExifParams(true)
			.displayer(new FadeInBitmapDisplayer(300))
			.build();
	}
	
	/**
	 * Keeps the reference without copying, and the pager reads length and items from it directly.
	 * It must therefore be set before the adapter is attached, and later changes to it need
	 * notifyDataSetChanged.
	 */
	public void initJSONArray(JSONArray json_array){
		jsonarray = json_array;
	}
	
	@Override
	public int getCount() {
		return jsonarray.length();
	}
	
	/**
	 * Inflates a page, fills it from the JSON object at position, attaches its listeners and
	 * starts the thumbnail and comment loads. The inflated view itself is the key object returned
	 * to the pager.
	 */
	@Override
	public Object instantiateItem(ViewGroup view, int position) {
		View imageLayout = inflater.inflate(R.layout.fragment_wallpaper_item, view, false);
		assert imageLayout != null;
		
		ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
		TextView wallpaper_name_textview = (TextView) imageLayout.findViewById(R.id.wallpaper_name_textview);
		TextView tv_good = (TextView) imageLayout.findViewById(R.id.tv_good);
		
		TextView tv_download_num = (TextView) imageLayout.findViewById(R.id.tv_download_num);
		TextView tv_comment = (TextView) imageLayout.findViewById(R.id.tv_comment);
		LinearLayout btn_wallpaper_good = (LinearLayout) imageLayout.findViewById(R.id.btn_wallpaper_good);
		final Button btn_set_wallpaper = (Button) imageLayout.findViewById(R.id.btn_set_wallpaper);
		ImageView iv_download = (ImageView) imageLayout.findViewById(R.id.iv_download);
		ImageView iv_share = (ImageView) imageLayout.findViewById(R.id.iv_share);
		TextView tv_post_comment = (TextView) imageLayout.findViewById(R.id.tv_post_comment);
		ListView comment_listview = (ListView) imageLayout.findViewById(R.id.comment_listview);
		
		// Stays empty if parsing fails before thumb is read; the image loader then shows the
		// empty-URI drawable instead of a thumbnail.
		String url = "";
		
		// Created in instantiateItem, which the pager calls on the UI thread. Messages posted from
		// the wallpaper-setting thread therefore run where button text and Toasts may be touched.
		Handler h = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case 1: /* 设置壁纸结束 */
					mLock = false;
					btn_set_wallpaper.setText(R.string.set_to_wallpaper);
					// arg1 is 1 only when WallPaperBitmap reported success; on failure the button
					// text is restored without a message.
					if (msg.arg1 == 1) {
						Toast.makeText(inflater.getContext(), R.string.set_wallpaper_successfully, Toast.LENGTH_SHORT).show();
					}
					break;
				}
			}
			
		};
		
		// Any missing or malformed field throws here and skips the rest of the block. Listeners
		// after that point are left unset, while the page is still added to the pager.
		try {
			JSONObject json = jsonarray.getJSONObject(position);
			// Ids and counts arrive as strings in the JSON, so numbers are parsed from text.
			final int wallpaperid = Integer.valueOf(json.getString("id"));
			url = json.getString("thumb");
			String name = json.getString("name");
			String good_count = json.getString("good_count");
			String comment_count = json.getString("comment_count");
			String download_count = json.getString("download_count");
			
			wallpaper_name_textview.setText(name);
			tv_good.setText(good_count);
			tv_download_num.setText(download_count);
			tv_comment.setText(comment_count);
			iv_share.setOnClickListener( new OnClickListener() { 
	            @Override
	            public void onClick(View v) { 
	            	showShare();
	            } 
	        }); 
			
			
			
			/*
			 * 点击壁纸跳转到详情
			 */
			imageView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Passes the whole JSON object as a string extra under the key 'wallpaper'.
					Intent intent = new Intent(view.getContext(),ImageActivity.class);
					intent.putExtra("wallpaper", json.toString());
					view.getContext().startActivity(intent);
				}
			});
			
			/*
			 * 壁纸点赞
			 */
			btn_wallpaper_good.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The wallpaper id replaces the {id} placeholder of the like endpoint.
					OSHttp.getUrl(
							API.url_wallpaper_good
									.replace("{id}", String.valueOf(wallpaperid))
									, new OSAction() {
										
										@Override
										public Object willdoAction() {
											return null;
										}
										
										@Override
										public void doneAction(Object obj) {
											// Any response other than null or '-1' counts as
											// success, and the shown count goes up by one locally,
											// e.g. '12' becomes '13'; no count is read from the
											// response.
											if(obj != null && !obj.toString().equals("-1")){
												tv_good.setText(String.valueOf(Integer.valueOf(tv_good.getText().toString())+1));
											}
										}

										@Override
										public void doingAction(int n) {
										}
									});
				}
			});
			
			/*
			 * 现在提交评论
			 */
			tv_post_comment.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only a logged-in user gets the comment dialog; otherwise a confirmation
					// dialog offers to open the login screen.
					if(SSWallpaperApplication.getInstance().isLogin()){
						final SSCommentDialog dialog = new SSCommentDialog(v.getContext());
						dialog.setAction(new DialogAction() {
							@Override
							public void onEnsure(Bundle bundle) {
								String content = bundle.getString("content");
								// Content shorter than 10 characters, empty included, is rejected
								// with a Toast, and this branch does not dismiss the dialog.
								if(content.equals("") || content.length() < 10){
									Toast.makeText(tv_post_comment.getContext(), R.string.comment_is_too_short, 
											Toast.LENGTH_SHORT).show();
								}else{
									// The action dismisses the dialog in willdoAction and, on
									// success, inserts the returned comment at the top of this
									// page's list.
									PostCommentHttpAction action = 
										new PostCommentHttpAction(dialog,comment_listview);
									
									ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
									pairs.add(new BasicNameValuePair("wallpaper_id",String.valueOf(wallpaperid)));
									pairs.add(new BasicNameValuePair("user_id",
											String.valueOf(SSWallpaperApplication.getInstance().getUserInfo().id)));
									pairs.add(new BasicNameValuePair("pid","0"));
									pairs.add(new BasicNameValuePair("content",content));
									OSHttp.postUrl(API.url_post_comment,pairs,action);
								}
							}
							
							@Override
							public void onEnsure() { }
							
							@Override
							public void onCancel() { }
						});
						
						dialog.show();
					}else{
						final SSConfirmDialog dialog = new SSConfirmDialog(v.getContext());
						dialog.setTitle("温馨提示");
						dialog.setMessage("登陆后才可以评论，是否登录？");
						dialog.setAction(new DialogAction() {
							@Override
							public void onEnsure(Bundle bundle) {}
							
							@Override
							public void onEnsure() { 
								Intent intent = new Intent();
								// Opens the login screen through an intent action string rather
								// than a class, then closes the dialog.
								intent.setAction("com.telvavo.sunshinewallpaper.login");
								v.getContext().startActivity(intent);
								dialog.dismiss();
							}
							
							@Override
							public void onCancel() { dialog.dismiss(); }
						});
						
						dialog.show();
					}
				}
			});
			
			/*
			 * 加载评论
			 */
			OSHttp.getUrl(API.url_wallpaper_detail.replace("{id}",
					String.valueOf(wallpaperid)),
					new OSAction() {
						
						@Override
						public Object willdoAction() {
							return null;
						}
						
						@SuppressWarnings("unchecked")
						@Override
						public void doneAction(Object obj) {
							// Takes the detail response's comments array as the first page of the
							// list. The paging scroll listener is installed only after this
							// succeeds, so a failed first load leaves the list without paging.
							if(obj != null && !obj.toString().equals("-1")){
								JSONObject result_json;
								try {
									result_json = new JSONObject(obj.toString());
									JSONArray comments = result_json.getJSONArray("comments");
									
									// A new adapter is created on the first load; if one already
									// exists, the comments are appended and the list is refreshed.
									// In both paths the adapter is on the list before
									// CommentsListScrollListener is built, so the listener shares
									// it.
									if(comment_listview.getAdapter() == null){
										WallpaperCommentsAdapter adapter = 
												new WallpaperCommentsAdapter(comment_listview.getContext());
										adapter.appendData(comments);
										comment_listview.setAdapter(adapter);
									}else{
										WallpaperCommentsAdapter adapter = 
												(WallpaperCommentsAdapter) comment_listview.getAdapter();
										
										adapter.appendData(comments);
										adapter.notifyDataSetChanged();
									}
									/*
									 * 壁纸评论
									 */
									comment_listview.setOnScrollListener(
											new CommentsListScrollListener(comment_listview,wallpaperid));
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
						
						@Override
						public void doingAction(int n) {
						}
					});
			
			
			/*
			 * 下载壁纸
			 */
			final DownloadInfo info = new DownloadInfo();
			// The request carries the full image path and the name 'wallpaper'. The set-wallpaper
			// Handler later uses that name together with the id to pick out its own progress
			// messages.
			info.id = wallpaperid;
			info.urls.add(json.getString("path"));
			info.name = "wallpaper";
			
			// Record of the wallpaper attached to the download as its object; size and dimensions
			// are parsed from strings.
			DBWallpaper item = new DBWallpaper();
			item.rid=wallpaperid;
			item.name=name;
			item.thumb=json.getString("thumb");
			item.path=json.getString("path");
			item.size=Integer.valueOf(json.getString("filesize"));
			item.width=Integer.valueOf(json.getString("width"));
			item.height=Integer.valueOf(json.getString("height"));
			info.object=item;
			
			Log.i("mytest",btn_set_wallpaper.toString());
			
			btn_set_wallpaper.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A new Handler per click, bound to the UI thread where onClick runs. It
					// receives Bundles carrying progress, over, name, localfile and id.
					Handler handler = new Handler(){
						@Override
						public void handleMessage(Message msg) {
							super.handleMessage(msg);
							Bundle data = msg.getData();
							int progress = data.getInt("progress");
							boolean over = data.getBoolean("over");
							String name = data.getString("name");
							final String localfile = data.getString("localfile");
							int id = data.getInt("id");
							
							// Messages whose name or id differ from this page's download are
							// ignored, so they never change this button.
							if(name.equals("wallpaper")){
								if(wallpaperid == id){
									// When the download is over and no wallpaper is being set, the
									// lock is taken before the thread starts, so a repeated 'over'
									// message cannot start a second one. Otherwise the button
									// shows the progress, e.g. 42 becomes '42%'.
									if(over && !mLock){
										mLock = true;
										btn_set_wallpaper.setText(R.string.setting_wallpaper);
										new Thread(new Runnable() {
											
											@Override
											public void run() {
												// Keeps the file work off the UI thread. The result
												// goes back through h, which releases mLock and
												// restores the button text.
												WallPaperBitmap wb = new WallPaperBitmap();
												boolean set = wb.setScaleFilePath(localfile);
												
												// notify the item handler that setting has ended, and whether the wallpaper was set
												Message message = new Message();
												message.what = 1;
												message.arg1 = set ? 1 : 0;
												h.sendMessage(message);
											}
										}).start();
									}else{
										btn_set_wallpaper.setText(progress+"%");
									}
									
								}
							}
						}
					};
					
					SSWallpaperApplication.getInstance().getDownloadService().downloadWallpaper(handler, info);
				}
			});

			iv_download.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Handler handler = new Handler(){
						@Override
						public void handleMessage(Message msg) {
							super.handleMessage(msg);
						}
					};
					
					// Starts the same download as the set button, but its Handler ignores every
					// progress message, so nothing on the page changes.
					SSWallpaperApplication.getInstance().getDownloadService().downloadWallpaper(handler, info);
				}
			});
			
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		// Loads the thumbnail asynchronously with the options built in the constructor; on failure
		// a Toast names the failure type.
		ImageLoader.getInstance().displayImage(url, imageView, options,new SimpleImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				
			}
			@Override
			public void onLoadingFailed(String imageUri, View view,FailReason failReason) {
				String message = null;
				switch (failReason.getType()) {
				case IO_ERROR:
					message = "Input/Output error";
					break;
				case DECODING_ERROR:
					message = "Image can't be decoded";
					break;
				case NETWORK_DENIED:
					message = "Downloads are denied";
					break;
				case OUT_OF_MEMORY:
					message = "Out Of Memory error";
					break;
				case UNKNOWN:
					message = "Unknown error";
					break;
				}
				Toast.makeText(view.getContext(), message, Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
				
			}
		});
		
		((ViewPager) view).addView(imageLayout, 0);
		// Added at index 0 and returned as the page key, matching the identity test in
		// isViewFromObject and the removal in destroyItem.
		return imageLayout;
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
	
	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {}
	
	/**
	 * Returning null here and ignoring restoreState means no page state is kept across saves;
	 * pages are rebuilt from the JSON array.
	 */
	@Override
	public Parcelable saveState() {
		return null;
	}
	
	/**
	 * Opens the ShareSDK one-key share screen with a fixed title, text, image path and URL;
	 * nothing about the current wallpaper is passed in.
	 */
	private void showShare() {
		// The SDK is initialised on every call, before the share object is built.
		ShareSDK.initSDK(this.inflater.getContext());
		
		OnekeyShare oks = new OnekeyShare();
		
		//关闭sso授权
		oks.disableSSOWhenAuthorize(); 
		
		// title标题，印象笔记、邮箱、信息、微信、人人网和QQ空间使用
		oks.setTitle(this.inflater.getContext().getString(R.string.app_name));
		// titleUrl是标题的网络链接，仅在人人网和QQ空间使用
		oks.setTitleUrl("http://sharesdk.cn");
		// text是分享文本，所有平台都需要这个字段
		oks.setText("我是分享文本");
		// imagePath是图片的本地路径，Linked-In以外的平台都支持此参数
		oks.setImagePath("/sdcard/test.jpg");//确保SDcard下面存在此张图片
		// url仅在微信（包括好友和朋友圈）中使用
		oks.setUrl("http://sharesdk.cn");
		
		// 启动分享GUI
		oks.show(this.inflater.getContext());
		}
	
	/**
	 * Pages in more comments as the list nears its end. isLoading blocks overlapping requests,
	 * isHaveMore stops requests once the server reports no more, and the request offset comes from
	 * the shared adapter.
	 */
	class CommentsListScrollListener implements OnScrollListener{

		private boolean isLoading = false;
		private boolean isHaveMore = true;
		private WallpaperCommentsAdapter mAdapter;
				
		/**
		 * Takes the adapter already on the list, so appended pages appear in it, and records the
		 * wallpaper id used in the request URL.
		 */
		public CommentsListScrollListener(ListView listview, int wallpaperid) {
			if(listview.getAdapter() == null){
				mAdapter = new WallpaperCommentsAdapter(listview.getContext());
			}else{
				mAdapter = (WallpaperCommentsAdapter) listview.getAdapter();
			}
			mAdapter.setWallpaperid(wallpaperid);
			
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			
			// Fires when fewer than two rows lie below the visible window. With 20 rows, first
			// visible 10 and 9 visible, 20 - 10 - 9 = 1, which triggers a load. onScroll runs
			// often, so isLoading is set before the request goes out.
			if(isHaveMore && !isLoading && 
					totalItemCount - firstVisibleItem - visibleItemCount < 2){
				this.isLoading = true;
				
				OSHttp.getUrl(API.url_comment_list
						.replace("{id}",String.valueOf(mAdapter.getWallpaperid()))
						.replace("{start}", String.valueOf(mAdapter.getOffset()))
						, new OSAction() {
							
							@Override
							public Object willdoAction() {
								return null;
							}
							
							@Override
							public void doneAction(Object obj) {
								// Cleared first, so a failed or unparseable response still lets
								// the next scroll retry.
								isLoading = false;
								if(obj != null && !obj.toString().equals("-1")){
									JSONObject result_json;
									try {
										result_json = new JSONObject(obj.toString());
										
										// Status 1 appends the returned comments, and more decides
										// whether later scrolls keep loading. If more is missing,
										// the caught exception leaves isHaveMore unchanged.
										int status = Integer.valueOf(result_json.getString("status"));
										if(status == 1){
											mAdapter.appendData(result_json.getJSONArray("comments"));
											mAdapter.notifyDataSetChanged();
										}
										int more = Integer.valueOf(result_json.getString("more"));
										isHaveMore = more == 1 ? true : false;
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
							
							@Override
							public void doingAction(int n) {
							}
						});
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
			
			
		}

	}
	
	/**
	 * Callback for the comment post request. It holds the dialog to close and the list that
	 * receives the new comment.
	 */
	public class PostCommentHttpAction implements OSAction{

		private SSCommentDialog mDialog;
		private ListView mListView;
		
		public PostCommentHttpAction(SSCommentDialog dialog,ListView listview){
			mDialog = dialog;
			mListView = listview;
		}
		
		@Override
		public Object willdoAction() {
			
			// Closes the dialog in willdoAction, before the result is known.
			if(mDialog != null){
				mDialog.dismiss();
			}
			
			return null;
		}

		@Override
		public void doneAction(Object obj) {
			
			// A null response or '-1' is reported as a network error.
			if(obj == null || obj.toString().equals("-1")){
				Toast.makeText(mListView.getContext(), R.string.network_error_message, 
						Toast.LENGTH_SHORT).show();
			}else{
				if(mListView != null){
					WallpaperCommentsAdapter adapter;
					
					// Creates and attaches an adapter if comments were never loaded for this page.
					if(mListView.getAdapter() == null){
						adapter = new WallpaperCommentsAdapter(mListView.getContext());
						mListView.setAdapter(adapter);
					}else{
						adapter = (WallpaperCommentsAdapter) mListView.getAdapter();
					}
					
					try {
						JSONObject json = new JSONObject(obj.toString());
						int status = Integer.valueOf(json.getString("status"));
						String msg = json.getString("msg");
						
						if(status == 1){
							// Status 1 inserts the returned comment at index 0 so it appears
							// first; any other status shows the server's msg.
							adapter.appendData(0, json.getJSONObject("comment")); 
							adapter.notifyDataSetChanged(); 
						}else{
							Toast.makeText(mListView.getContext(), msg, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						Toast.makeText(mListView.getContext(), R.string.network_failed_message, 
								Toast.LENGTH_SHORT).show();
						
						e.printStackTrace();
					}
					
				}
			}

		}

		@Override
		public void doingAction(int n) { }
		
	}

}
