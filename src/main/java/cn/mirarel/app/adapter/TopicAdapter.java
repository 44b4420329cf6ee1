/*
 * Lists topic rows from JSON: a category name and title, at most one attached image, the best
 * reply when one exists, and a favourite date when the row has one. onBindItemViewHolder calls
 * four setters, each with its own try, so a bad field in one section leaves the others bound.
 * Every section sets its visibility on both branches, because a recycled holder keeps the previous
 * row's visibility. Clicks are wired once per holder and report the holder's position at click
 * time.
 */
package cn.mirarel.app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.mirarel.app.R;
import cn.mirarel.app.plugin.recyclerview.adapter.MyBaseRecyclerAdapter;
import cn.mirarel.app.util.AppUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 话题适配器
 *
 */
@SuppressLint({ "ViewHolder", "InflateParams" })
public class TopicAdapter extends MyBaseRecyclerAdapter {
	public TopicAdapter(Context context) {		
		super(context);
	}

	@Override
	public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder holder = null;
		View view = null;

		// Any other view type returns a null holder.
		if (viewType == 0) {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_topic, null);
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			holder = new ItemViewHolder(view);
		}

		return holder;
	}

	@Override
	public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		if (viewHolder instanceof ItemViewHolder) {
			JSONObject jsonObject = adapters.get(position);
			ItemViewHolder holder = (ItemViewHolder) viewHolder;
			setTopicBaseInfo(holder, jsonObject);
			setTopicImageInfo(holder, jsonObject);
			setTopicReplyInfo(holder, jsonObject);
			setTopicCollectInfo(holder, jsonObject);
		}	
	}
	
	/**
	 * 设置话题收藏信息
	 * @param holder
	 * @param json
	 */
	private void setTopicCollectInfo(ItemViewHolder holder,JSONObject json){
		// 我的--->我的收藏
		try {
			// Only favourites rows carry "fav_dt", and its first ten characters are shown; a
			// shorter value throws StringIndexOutOfBoundsException, which this JSONException catch
			// does not handle.
			if(json.has("fav_dt")){
				holder.collect_date.setText("收藏时间:"+json.getString("fav_dt").subSequence(0, 10));
				holder.collect_date.setVisibility(View.VISIBLE);
			}else{
				holder.collect_date.setVisibility(View.GONE);	
			}		
		} catch (JSONException e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * 设置话题的基本信息
	 * @param holder
	 * @param json
	 */
	private void setTopicBaseInfo(ItemViewHolder holder, JSONObject json){
		try {
			// AppUtil.getTopicNameById turns the "typeid" string into the category name shown.
			holder.topic_type.setText(AppUtil.getTopicNameById(json.getString("typeid")));					
			holder.topic_title.setText(json.getString("title"));		
		} catch (JSONException e) {
			e.printStackTrace();
			// The method name is read from the current thread's stack trace to tag the log line.
			Log.e(getClass().getName(), Thread.currentThread().getStackTrace()[1].getMethodName()+"出错");
		}
	
	}
	
	/**
	 * 设置话题的图片信息(图片最多只有一张)
	 * @param holder
	 * @param json
	 */
	private void setTopicImageInfo(ItemViewHolder holder, JSONObject json){
		try {
			if (!json.has("attachs")) { // 如果没有图片,隐藏imageView
				holder.topic_image_linearLayout.setVisibility(View.GONE);
			} else {
				// Both are made visible, since either may have been hidden for the previous row.
				holder.topic_image_linearLayout.setVisibility(View.VISIBLE);
				holder.topic_image1.setVisibility(View.VISIBLE);
				// "attachs" holds JSON array text that is parsed here; text that is not an array
				// throws and is caught below.
				JSONArray pics = new JSONArray(json.getString("attachs"));
				// 设置图片
				if (pics.length() >= 1) {
					holder.topic_image1.setScaleType(ImageView.ScaleType.CENTER_CROP);
					// Only the first attachment's "addr" is loaded.
					downLoadImagePendding(holder.topic_image1,pics.getJSONObject(0).getString("addr"));
				} else {
					// An empty array hides the image but leaves its now-empty layout visible.
					holder.topic_image1.setVisibility(View.GONE);
				}				
			}	
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(getClass().getName(), "setTopicImageInfo()出错");
		}
	}
	
	/**
	 * 设置话题的推荐回复信息
	 * @param holder
	 * @param json
	 */
	private void setTopicReplyInfo(ItemViewHolder holder, JSONObject json){
		try {
			// A missing or non-numeric "reply_best_id" reads as 0, and 0 hides the reply block;
			// any other id shows "reply_best_content".
			int reply_best_id = json.optInt("reply_best_id", 0);
			if (reply_best_id != 0) {
				holder.topic_reply_linearLayout.setVisibility(View.VISIBLE);
				holder.topic_reply.setText(json.getString("reply_best_content"));
			} else {
				holder.topic_reply_linearLayout.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(getClass().getName(), "setTopicReplyInfo()出错");
		}
	}
	

	/**
	 * ItemHolder
	 */
	private class ItemViewHolder extends RecyclerView.ViewHolder {
		public TextView topic_type;
		public TextView topic_title;
		public LinearLayout topic_image_linearLayout;
		public ImageView topic_image1;
		public LinearLayout topic_reply_linearLayout;
		public TextView topic_reply;
		public TextView collect_date;

		public ItemViewHolder(View convertView) {
			super(convertView);
			topic_type = (TextView) convertView.findViewById(R.id.topic_type);
			topic_title = (TextView) convertView.findViewById(R.id.topic_title);
			topic_image_linearLayout = (LinearLayout) convertView.findViewById(R.id.topic_image_linearLayout); //图片Layout
			topic_image1 = (ImageView) convertView.findViewById(R.id.topic_image1); // 第1张图片
			topic_reply_linearLayout = (LinearLayout) convertView.findViewById(R.id.topic_reply_linearLayout);
			topic_reply = (TextView) convertView.findViewById(R.id.topic_reply);
			collect_date = (TextView) convertView.findViewById(R.id.collect_date);
			
			// The listener is set once here and getPosition is read at click time, so later
			// rebinds to other rows still report the right index.
			convertView.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					onItemClickListener.OnAdapterItemClickListener(null, ItemViewHolder.this.getPosition());					
				}
			});
		}
	}
}
