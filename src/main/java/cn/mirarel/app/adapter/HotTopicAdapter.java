/*
 * Binds hot community topics, each a JSONObject in the inherited adapters list, into a
 * RecyclerView card showing the post time, the title, an optional first picture and up to two
 * reply previews. onBindItemViewHolder reads the row and formats its dt0 time through publicDate.
 * It then hands the holder to setTopicImageInfo and setTopicReply and finally attaches a click
 * listener that opens TopicViewActivity for the row's data_sid. Visibilities are reset on every
 * bind because holders are reused for other rows, and pictures load through the inherited
 * downLoadImagePendding.
 */
package cn.mirarel.app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.mirarel.app.R;
import cn.mirarel.app.TopicViewActivity;
import cn.mirarel.app.plugin.recyclerview.adapter.MyBaseRecyclerAdapter;
import cn.mirarel.app.util.RoundImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 社区首页列表显示
 */
@SuppressLint({ "ViewHolder", "InflateParams" })
public class HotTopicAdapter extends MyBaseRecyclerAdapter {

	public HotTopicAdapter(Context context) {
		super(context);
	}

	@Override
	public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent,
			int viewType) {
		RecyclerView.ViewHolder viewHolder = null;
		View view = null;
		// Only view type 0 is inflated here; any other type returns null.
		if (viewType == 0) {
			view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.adapter_hot_topic, null);
			// Inflating with a null parent leaves the root without layout params, so full width
			// and wrap-content height are set explicitly.
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			viewHolder = new HotTopicViewHolder(view);
		}
		return viewHolder;
	}

	@Override
	public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder,
			int position) {
		if (viewHolder instanceof HotTopicViewHolder) {
			JSONObject jsonObject = adapters.get(position);
			HotTopicViewHolder holder = (HotTopicViewHolder) viewHolder;
			// All steps share one try, so a missing key such as dt0 or title skips every step
			// after it, including the click listener.
			try {
				holder.public_time.setText(publicDate(jsonObject
						.getString("dt0")));
				holder.topic_title.setText(jsonObject.getString("title"));
				setTopicImageInfo(holder, jsonObject);// 设置图片
				setTopicReply(holder, jsonObject);// 设置回复
				// A new listener is made on each bind so it carries this row's data_sid and
				// replaces the one left from the holder's previous row.
				OnClickListenerImpl onClickListenerImpl = new OnClickListenerImpl(
						jsonObject.getString("data_sid"));
				holder.topic_info_linearLayout
						.setOnClickListener(onClickListenerImpl);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	// Click handler bound to one topic; it starts TopicViewActivity from the adapter's context and
	// passes the data_sid as the topicid extra.
	private class OnClickListenerImpl implements View.OnClickListener {
		private String dataSid = null;

		public OnClickListenerImpl(String dataSid) {
			this.dataSid = dataSid;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, TopicViewActivity.class);
			intent.putExtra("topicid", dataSid);
			context.startActivity(intent);
		}
	}

	private void setTopicImageInfo(HotTopicViewHolder holder, JSONObject json) {
		try {
			// Hidden first so a reused holder never keeps the previous topic's picture; it is
			// shown again only when attachs holds at least one entry.
			holder.topic_image.setVisibility(View.GONE);
			if (json.has("attachs")) {
				// attachs is read as a string and parsed into a JSON array; only the first
				// element's addr is loaded, and any further entries are ignored.
				JSONArray pics = new JSONArray(json.getString("attachs"));
				if (pics.length() >= 1) {
					holder.topic_image.setVisibility(View.VISIBLE);
					holder.topic_image.setScaleType(ImageView.ScaleType.CENTER_CROP);
					downLoadImagePendding(holder.topic_image, pics
							.getJSONObject(0).getString("addr"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(getClass().getName(), "setTopicImageInfo()出错");
		}
	}

	private void setTopicReply(HotTopicViewHolder holder, JSONObject jsonObject) {
		try {
			JSONArray replies = new JSONArray(jsonObject.getString("replies"));
			// Every reply view starts hidden and the count then decides: 0 hides the whole reply
			// block, 1 shows only the first line, and 2 or more shows both lines while later
			// replies are ignored.
			holder.user_head1.setVisibility(View.GONE);
			holder.topic_reply1.setVisibility(View.GONE);
			holder.user_head2.setVisibility(View.GONE);
			holder.topic_reply2.setVisibility(View.GONE);
			holder.liner.setVisibility(View.GONE);
			if (replies.length() == 0) {
				holder.reply_linearLayout.setVisibility(View.GONE);// 无回复
			} else {
				if (replies.length() >= 1) {
					// 1层评论
					JSONObject json = replies.getJSONObject(0);
					// The default head is set before the download starts so that the previous
					// user's picture does not show while the new one loads.
					holder.user_head1
							.setImageResource(R.drawable.user_head_ico);
					downLoadImagePendding(holder.user_head1,
							json.getString("user_image"));
					holder.topic_reply1.setText(json.getString("content"));
					holder.user_head1.setVisibility(View.VISIBLE);
					holder.topic_reply1.setVisibility(View.VISIBLE);
				}
				if (replies.length() >= 2) {
					JSONObject json = replies.getJSONObject(1);
					holder.user_head2
							.setImageResource(R.drawable.user_head_ico);
					downLoadImagePendding(holder.user_head2,
							json.getString("user_image"));
					holder.topic_reply2.setText(json.getString("content"));
					holder.user_head2.setVisibility(View.VISIBLE);
					holder.topic_reply2.setVisibility(View.VISIBLE);
				}
				holder.liner.setVisibility(View.VISIBLE);
				holder.reply_linearLayout.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(getClass().getName(), "setTopicReply()出错");
		}
	}

	// Turns a "yyyy-MM-dd HH:mm" time into a label from the minutes elapsed until now, at 1440
	// minutes per day. Branches run in order, so a boundary goes to the earlier one: exactly 4320
	// minutes gives 三天前, and more gives the formatted date. Example: 3060 minutes lies between
	// 2880 and 4320 and gives 两天前, 90 minutes gives 90/60 = 1小时前, and under 5 minutes gives 刚刚.
	@SuppressLint("SimpleDateFormat")
	private String publicDate(String date) {
		long one_days = (1440 * 1);// 一天
		long two_days = (1440 * 2);// 二天
		long three_days = (1440 * 3);// 三天
		long four_days = (1440 * 4);// 四天
		long nm = (1000 * 60);// 一分钟的毫秒数
		long mins = 0;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Date d1 = null;
		try {
			d1 = sdf.parse(date);
			Date c = new Date();
			long ts = c.getTime() - d1.getTime();
			mins = ts / nm;// 计算分钟
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// A failed parse leaves mins at 0, so the result falls through to 刚刚 and the null d1 is
		// never formatted.
		if (mins > four_days) {
			return sdf.format(d1);
		} else if (mins <= four_days && mins >= three_days) {
			return "三天前";
		} else if (mins <= three_days && mins >= two_days) {
			return "两天前";
		} else if (mins <= two_days && mins >= one_days) {
			return "一天前";
		} else if (mins >= 60) {
			return mins / 60 + "小时前";
		} else if (mins >= 5) {
			return mins + "分钟前";
		} else {
			return "刚刚";
		}
	}

	// Holds the card's child views, which are looked up once when the holder is created so that
	// each bind does no view searches.
	private class HotTopicViewHolder extends RecyclerView.ViewHolder {
		public LinearLayout topic_info_linearLayout;
		public TextView public_time;
		public ImageView topic_image;
		public TextView topic_title;
		public LinearLayout reply_linearLayout;
		public RoundImageView user_head1;
		public TextView topic_reply1;
		public RoundImageView user_head2;
		public View liner;
		public TextView topic_reply2;

		public HotTopicViewHolder(View convertView) {
			super(convertView);
			topic_info_linearLayout = (LinearLayout) convertView
					.findViewById(R.id.topic_info_linearLayout);
			public_time = (TextView) convertView.findViewById(R.id.public_time);
			topic_image = (ImageView) convertView
					.findViewById(R.id.topic_image);
			topic_title = (TextView) convertView
					.findViewById(R.id.topic_title);
			reply_linearLayout = (LinearLayout) convertView
					.findViewById(R.id.reply_linearLayout);
			liner = convertView.findViewById(R.id.liner);
			user_head1 = (RoundImageView) convertView
					.findViewById(R.id.user_head1);
			topic_reply1 = (TextView) convertView
					.findViewById(R.id.topic_reply1);
			user_head2 = (RoundImageView) convertView
					.findViewById(R.id.user_head2);
			topic_reply2 = (TextView) convertView
					.findViewById(R.id.topic_reply2);
		}
	}
}
