/*
 * Shows the user's collected posts in a RecyclerView. Each row has the topic type name from
 * AppUtil, the title, the best reply with its author's avatar, name, sex icon and colored level
 * badge, and the date the post was collected. Clicks are reported through the inherited
 * onItemClickListener with the holder's position, so the listener decides what happens next.
 */
package cn.mirarel.app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.mirarel.app.R;
import cn.mirarel.app.plugin.recyclerview.adapter.MyBaseRecyclerAdapter;
import cn.mirarel.app.util.AppUtil;
import cn.mirarel.app.util.XCRoundImageView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我收藏的帖子
 */
@SuppressLint("InflateParams")
public class MyCollectAnswerAdapter extends MyBaseRecyclerAdapter {

	public MyCollectAnswerAdapter(Context context) {
		super(context);
	}

	@Override
	public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent,
			int viewType) {
		RecyclerView.ViewHolder viewHolder = null;
		View view = null;
		// Only view type 0 is inflated; any other type gets null.
		if (viewType == 0) {
			view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.adapter_collect_answer, null);
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			viewHolder = new ItemViewHolder(view);
		}
		return viewHolder;
	}

	@Override
	public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder,
			int position) {
		// One try covers the whole bind, including setUserInfo, so a missing key or a bad color
		// skips the reply text and the collection date as well.
		try {
			if (viewHolder instanceof ItemViewHolder) {
				JSONObject json = adapters.get(position);
				ItemViewHolder holder = (ItemViewHolder) viewHolder;
				holder.topic_type.setText(AppUtil.getTopicNameById(json
						.getString("typeid")));
				holder.topic_title.setText(json.getString("title"));

				this.setUserInfo(holder, json);

				holder.topic_reply.setText(json
						.getString("reply_best_content"));
				// Keeps the first ten characters of fav_dt; a shorter string throws, and that
				// exception is caught below.
				holder.collect_date.setText("收藏时间："
						+ json.getString("fav_dt").subSequence(0, 10));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setUserInfo(ItemViewHolder holder, JSONObject json) {
		try {
			// usercolor holds hex digits without the '#', so "ff6600" becomes "#ff6600". An
			// unparseable value throws IllegalArgumentException, which passes this JSONException
			// catch and is caught in onBindItemViewHolder.
			int clr = Color.parseColor("#" + json.getString("usercolor"));
			// A missing usersex defaults to 0, which hides the sex icon.
			int sex = json.optInt("usersex", 0);

			holder.topic_reply_image.setImageResource(R.drawable.user_head_ico);
			holder.reply_user.setText(json.getString("username"));
			holder.userlevel.setText(json.getString("userlevel"));
			downLoadImagePendding(holder.topic_reply_image,
					json.getString("reply_best_user_image"));

			// The level badge is a rectangle with a 2-pixel outline in the user's color, and its
			// text uses the same color.
			GradientDrawable drawable = new GradientDrawable();
			drawable.setShape(GradientDrawable.RECTANGLE);
			drawable.setStroke(2, clr);
			holder.userlevel.setBackgroundDrawable(drawable);
			holder.userlevel.setTextColor(clr);

			switch (sex) {
			case 0:
				holder.usersex.setVisibility(View.GONE);
				break;
			case 1:
				holder.usersex.setVisibility(View.VISIBLE);
				holder.usersex.setImageResource(R.drawable.topic_male);
				break;
			case 2:
				holder.usersex.setVisibility(View.VISIBLE);
				holder.usersex.setImageResource(R.drawable.topic_female);
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private class ItemViewHolder extends RecyclerView.ViewHolder {

		public TextView topic_type;
		public TextView topic_title;
		public XCRoundImageView topic_reply_image;
		public TextView reply_user;
		public XCRoundImageView usersex;
		public TextView userlevel;
		public TextView topic_reply;
		public TextView collect_date;

		public ItemViewHolder(View convertView) {
			super(convertView);
			topic_type = (TextView) convertView.findViewById(R.id.topic_type);
			topic_title = (TextView) convertView
					.findViewById(R.id.topic_title);
			topic_reply_image = (XCRoundImageView) convertView
					.findViewById(R.id.topic_reply_image);
			reply_user = (TextView) convertView.findViewById(R.id.reply_user);
			usersex = (XCRoundImageView) convertView.findViewById(R.id.usersex);
			userlevel = (TextView) convertView.findViewById(R.id.userlevel);
			topic_reply = (TextView) convertView.findViewById(R.id.topic_reply);
			collect_date = (TextView) convertView
					.findViewById(R.id.collect_date);
            // Each row reports clicks with a null view and the holder's position, which is read at
            // click time so it stays right after rows shift.
            convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onItemClickListener.OnAdapterItemClickListener(null, getPosition());
				}
			});
		}
	}
}
