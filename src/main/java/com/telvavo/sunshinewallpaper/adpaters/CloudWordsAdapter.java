/*
 * Turns a JSON array of word groups into list rows, each showing a group name above a TagView of
 * clickable word tags. initJsonArray replaces the array wholesale. getView reads each group's name
 * and words fields and builds one Tag per word, with its colours parsed from strings. Tapping a
 * tag passes its text to the owning fragment's switchSearchMainFragment.
 */
package com.telvavo.sunshinewallpaper.adpaters;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telvavo.common.widgets.tagview.OnTagClickListener;
import com.telvavo.common.widgets.tagview.Tag;
import com.telvavo.common.widgets.tagview.TagView;
import com.telvavo.sunshinewallpaper.R;
import com.telvavo.sunshinewallpaper.fragments.CloudWordsFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudWordsAdapter extends BaseAdapter{
	private LayoutInflater mInflater;
	private JSONArray mJsonarray;
	private CloudWordsFragment mFragment;

	class ViewHolder {
		public TextView tvClassName;
		public TagView tvTagList;
	}
	
	public CloudWordsAdapter(Context context,CloudWordsFragment fragment){
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Starts as an empty array so getCount returns 0 until initJsonArray supplies data.
		mJsonarray = new JSONArray();
		mFragment=fragment;
	}
	
	public void initJsonArray(JSONArray jsonarray){
		// Stores the reference as given, and it must not be null because getCount calls length()
		// on it. Nothing here calls notifyDataSetChanged, so the list redraws only when the caller
		// triggers it.
		mJsonarray = jsonarray;
	}
	
	@Override
	public int getCount() {
		return mJsonarray.length();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View contentView, ViewGroup parent) {
		ViewHolder holder ;
		
		if(contentView == null){
			holder = new ViewHolder();
			contentView = mInflater.inflate(R.layout.listview_tagview, null);
			holder.tvClassName = (TextView)contentView.findViewById(R.id.iv_classname);
			holder.tvTagList =  (TagView)contentView.findViewById(R.id.tv_tagview);
			contentView.setTag(holder);
		}else{
			 holder = (ViewHolder)contentView.getTag();
		}
		
		// A recycled row still holds the previous group's tags, so they are cleared before this
		// position's tags are added.
		holder.tvTagList.removeAllViews();
		try {
			JSONObject json = mJsonarray.getJSONObject(position);
			String classname = json.getString("name");
			holder.tvClassName.setText(classname);
			JSONArray jsonarray = json.getJSONArray("words");
			int n = jsonarray.length();
			for(int i=0;i<n;i++){
				JSONObject j = jsonarray.getJSONObject(i);
				Tag tag = new Tag(j.getString("title"));
				// parseColor accepts strings such as "#RRGGBB". A malformed value throws
				// IllegalArgumentException, which the JSONException catch below does not handle.
				tag.tagTextColor = Color.parseColor(j.getString("textColor"));
				tag.layoutColor = Color.parseColor(j.getString("bgColor"));
				tag.layoutColorPress = Color.parseColor(j.getString("bgPressColor"));
				
				tag.radius = 10f;
				tag.tagTextSize = contentView.getContext().getResources().getDimension(R.dimen.tag_text_size);
				tag.isDeletable = false;
				holder.tvTagList.add(tag);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The listener's position argument is unused, so only the tag's text drives the search.
		holder.tvTagList.setOnTagClickListener(new OnTagClickListener() {
			@Override
			public void onTagClick(Tag tag, int position) {
				String keyword = tag.text;
				Log.i("mytest", keyword);
				mFragment.switchSearchMainFragment(keyword);
			}
		});
		return contentView;
	}

}
