/*
 * Runs HTTP GET and form POST requests off the main thread, reports back through an OSAction
 * callback, and also offers a blocking file download. getUrl and postUrl each build a fresh
 * AsyncTask and execute it with the URL. Each task calls willdoAction first, does the network work
 * in the background, then hands the response body or a status to doneAction on the main thread.
 * Both tasks yield the string "-1" when the application reports being offline, and null when a
 * request fails while still online, so callers must check for both before parsing. downloadFile
 * blocks the calling thread until the whole file is written.
 */
package com.telvavo.sunshinewallpaper.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.telvavo.common.utils.OSAction;
import com.telvavo.sunshinewallpaper.core.SSWallpaperApplication;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class OSHttp {

	public static void getUrl(String url, OSAction action) {
		// A new task is made for every call, because an AsyncTask instance can be executed only
		// once.
		GetAsyncTask task = new GetAsyncTask(action);
		task.execute(url);
	}

	public static void postUrl(String url, ArrayList<BasicNameValuePair> _myPairs, OSAction action) {
		// The pair list is stored by reference and read later on the background thread, so the
		// caller should not change it after this call.
		PostAsyncTask task = new PostAsyncTask(action,_myPairs);
		task.execute(url);
	}

	/**
	 * Posts the pairs as a UTF-8 url-encoded form and returns the response body as a single
	 * string.
	 */
	public static class PostAsyncTask extends AsyncTask<String, Integer, Object> {
		private OSAction myAction = null;
		private ArrayList<BasicNameValuePair> myPairs = null;

		public PostAsyncTask(OSAction action,ArrayList<BasicNameValuePair> _myPairs) {
			super();
			this.myAction = action;
			this.myPairs = _myPairs;
		}

		@Override
		protected void onPreExecute() {
			this.myAction.willdoAction();
		}

		@Override
		protected Object doInBackground(String... params) {
			// Offline check: the "-1" marker is returned without opening a connection, and
			// onPostExecute still delivers it to doneAction.
			if (!SSWallpaperApplication.getInstance().getOnlineState()) {
				return "-1";
			}
			String result = null;
			String url = params[0];
			HttpClient httpClient = new DefaultHttpClient();  
			StringBuilder builder = new StringBuilder();  
	
			HttpPost post = new HttpPost(url);  
			try {
				// Standard form encoding of the pairs, so a value such as "a b" is sent as a+b.
				UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(myPairs, "utf-8");
				post.setEntity(formEntity);  
	
				HttpResponse response = httpClient.execute(post);  
	
				BufferedReader bufferedReader  = new BufferedReader(  
				new InputStreamReader(response.getEntity().getContent()));  
				// Lines are appended with no separator, so line breaks in the body are dropped; a
				// body of "a\nb" arrives as "ab".
				for(String s=bufferedReader.readLine(); s!=null; s=bufferedReader.readLine()){  
					builder.append(s);
				}
				result = builder.toString();
			}catch (Exception e) {
				// The online state is checked again after a failure: if the device went offline
				// meanwhile, "-1" is returned; otherwise the trace is printed and result stays
				// null.
				if (!SSWallpaperApplication.getInstance().getOnlineState()) {
						result = "-1";
					} else {
						e.printStackTrace();
					}
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			this.myAction.doingAction(values[0]);
		}

		@Override
		protected void onPostExecute(Object result) {
			// Runs on the main thread with whatever doInBackground returned: the body, "-1" or
			// null.
			this.myAction.doneAction(result);
		}
	};

	/**
	 * Same flow as PostAsyncTask, but it sends a GET and reads the body with EntityUtils, which
	 * keeps line breaks, unlike the line-joining loop of the POST task.
	 */
	public static class GetAsyncTask extends AsyncTask<String, Integer, Object> {
		private OSAction myAction = null;

		public GetAsyncTask(OSAction action) {
			super();
			this.myAction = action;
		}

		@Override
		protected void onPreExecute() {
			this.myAction.willdoAction();
		}

		@Override
		protected Object doInBackground(String... params) {

			// Same offline marker as the POST task, returned before any connection is made.
			if (!SSWallpaperApplication.getInstance().getOnlineState()) {
				return "-1";
			}

			String url = params[0];
			HttpGet myget = new HttpGet(url);
			String result = null;

			HttpClient client = new DefaultHttpClient();
			try {
				HttpResponse response = client.execute(myget);
				result = EntityUtils.toString(response.getEntity());
			} catch (Exception e) {
				// As in the POST task, a failure while offline becomes "-1"; a failure while
				// online leaves null.
				if (!SSWallpaperApplication.getInstance().getOnlineState()) {
					result = "-1";
				} else {
					e.printStackTrace();
				}
			}

			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			this.myAction.doingAction(values[0]);
		}

		@Override
		protected void onPostExecute(Object result) {
			this.myAction.doneAction(result);
		}
	};

	/***
	 * 下载文件
	 * 
	 * @param remote_url
	 * @param local_url
	 * @return
	 */
	public static boolean downloadFile(String remote_url, String local_url) {
		// Stays false unless the whole stream has been copied and both streams closed without an
		// IOException.
		boolean result = false;
		try {
			Log.i("mytest", remote_url);
			URL url = new URL(remote_url);
			URLConnection conn = url.openConnection();
			conn.connect();
			// try-with-resources closes both streams even when a read or write throws; the target
			// file is created or overwritten, and its parent directory must already exist or
			// FileOutputStream fails.
			try (InputStream is = new BufferedInputStream(url.openStream());
					OutputStream out = new FileOutputStream(local_url)) {
				// Copies in 1024-byte chunks, writing only as many bytes as read filled; a
				// 2500-byte file is written as 1024, 1024 and 452.
				byte[] data = new byte[1024];
				int count;
				while ((count = is.read(data)) != -1) {
					out.write(data, 0, count);
				}
				out.flush();
			}
			result = true;
		} catch (IOException e) {
			// On failure, any partly written file is left at local_url; only the false return
			// signals the failure.
			e.printStackTrace();
		}
		return result;
	}

}
