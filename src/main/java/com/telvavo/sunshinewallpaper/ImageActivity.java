/*
 * Full-screen zoomable view of one wallpaper image, with a button that sets it as the device
 * wallpaper. onCreate takes the image URL from the intent, either directly or from a JSON
 * wallpaper extra, and loads it with Universal Image Loader. The button reads the view's current
 * translation and hands the drawable and offsets to WallPaperBitmap on a worker thread. That
 * thread reports back through mHandler, so the button text and toast are updated on the UI thread.
 */
package com.telvavo.sunshinewallpaper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.telvavo.common.widgets.TouchImageView;
import com.telvavo.sunshinewallpaper.utils.WallPaperBitmap;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageActivity extends Activity {
	private TouchImageView mZoomImage = null;
	private DisplayImageOptions options;
	private Button mSetWallPaperButton = null;
	private Handler mHandler;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image);

		mZoomImage = (TouchImageView)findViewById(R.id.zoomimage);
		mSetWallPaperButton = (Button)findViewById(R.id.btn_set_wallpaper);
		
		initViewEvent();

		// Images are loaded unscaled in RGB_565, cached on disk, and faded in over 300 ms. The
		// logo drawable is shown when the URI is empty or loading fails.
		options = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.logoglay64)
			.showImageOnFail(R.drawable.logoglay64)
			.resetViewBeforeLoading(true)
			.cacheOnDisk(true)
			.imageScaleType(ImageScaleType.NONE)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.considerExifParams(true)
			.displayer(new FadeInBitmapDisplayer(300))
			.build();
			
		String url = null;
		// The intent must carry extras. A url extra wins; otherwise the path field of the
		// wallpaper JSON is used. If that JSON does not parse, url stays null.
		Bundle bundle = getIntent().getExtras();
		url = bundle.getString("url");
		if(url == null) {	
			String json = bundle.getString("wallpaper");
			try {
				JSONObject jo = new JSONObject(json);
				url = jo.getString("path");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else {
			Log.i("mytest",url);
		}
		ImageLoader.getInstance().displayImage(url, mZoomImage, options, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				String message = null;
				// Each failure type maps to its own toast text, and all five listed types are
				// covered.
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
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			}
		});
		
		// The handler is created on the UI thread in onCreate, so handleMessage runs there even
		// when the message comes from the wallpaper thread. Message 1 restores the button label
		// and, when arg1 is 1, confirms success.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
				case 1:
					mSetWallPaperButton.setText(R.string.set_to_wallpaper);
					if (msg.arg1 == 1) {
						Toast.makeText(ImageActivity.this, R.string.set_wallpaper_successfully,Toast.LENGTH_SHORT).show();
					}
					break;
				}
			}
		};
	
	}
	
	private void initViewEvent() {
		mSetWallPaperButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {			
				mSetWallPaperButton.setText(R.string.setting_wallpaper);
				mZoomImage.getCurrentZoom();
				Matrix m = mZoomImage.getImageMatrix();
		        float[] values = new float[9]; 
		        m.getValues(values);
		        // The offsets are the matrix translation rounded up; for example, an MTRANS_X of
		        // -12.4 gives -12.
		        final int left = (int)Math.ceil(values[Matrix.MTRANS_X]); 
		        final int top = (int)Math.ceil(values[Matrix.MTRANS_Y]); 
		        // Setting the wallpaper runs off the UI thread. The result comes back as message
		        // 1, with arg1 set to 1 for success and 0 for failure.
		        new Thread(new Runnable() {
					@Override
					public void run() {
						WallPaperBitmap wb = new WallPaperBitmap();
						boolean set = wb.setDrawable(mZoomImage.getDrawable(),left,top);
						Message message = new Message();
						message.what = 1;
						message.arg1 = set ? 1 : 0;
						mHandler.sendMessage(message);
					}
				}).start();
			}
		});
	}
}
