/*
 * Lists the posts the user has taken part in, showing the topic type name, title, author name and
 * a relative answer time for each JSON row. A row click is passed to the inherited
 * onItemClickListener with the holder's position.
 */
package cn.mirarel.app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.mirarel.app.R;
import cn.mirarel.app.plugin.recyclerview.adapter.MyBaseRecyclerAdapter;
import cn.mirarel.app.util.AppUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我参与的帖子
 */
@SuppressLint({ "ViewHolder", "InflateParams", "SimpleDateFormat" })
public class MyJoinAnswerAdapter extends MyBaseRecyclerAdapter {

	public MyJoinAnswerAdapter(Context context) {
		super(context);
	}

	@Override
	public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent,
			int viewType) {
		RecyclerView.ViewHolder viewHolder = null;
		View view = null;
		if (viewType == 0) {
			view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.adapter_my_join_answer, null);
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			viewHolder = new ItemViewHolder(view);
		}
		return viewHolder;
	}

	@Override
	public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder,
			int position) {
		// A missing key stops the bind at that field and leaves every later field unset for this
		// row.
		try {
			if (viewHolder instanceof ItemViewHolder) {
				JSONObject jsonObject = adapters.get(position);
				ItemViewHolder holder = (ItemViewHolder) viewHolder;
				holder.topic_type.setText(AppUtil.getTopicNameById(jsonObject
						.getString("typeid")));
				holder.topic_title.setText(jsonObject.getString("title"));
				holder.user_name.setText(jsonObject.getString("username"));
				holder.answer_date.setText(getIdentifyDate(jsonObject
						.getString("dt")));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// Relative label for a "yyyy-MM-dd HH:mm" time. More than 1440 minutes gives the date itself,
	// 60 to 1440 gives whole hours (125 minutes gives 2小时前, exactly 1440 gives 24小时前), 1 to 59
	// gives minutes, and under one minute gives 刚刚. A time in the future makes mins negative,
	// which also gives 刚刚.
	private String getIdentifyDate(String date) {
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
		// A failed parse leaves mins at 0, so the label is 刚刚 and the null d1 is never formatted.
		if (mins > 1440) {
			return sdf.format(d1);
		} else if (mins >= 60) {
			return mins / 60 + "小时前";
		} else if (mins >= 1) {
			return mins + "分钟前";
		} else {
			return "刚刚";
		}
	}

	private class ItemViewHolder extends RecyclerView.ViewHolder {
		public TextView topic_type;
		public TextView topic_title;
		public TextView answer_date;
		public TextView user_name;

		public ItemViewHolder(View convertView) {
			super(convertView);
			topic_type = (TextView) convertView.findViewById(R.id.topic_type);
			topic_title = (TextView) convertView
					.findViewById(R.id.topic_title);
			answer_date = (TextView) convertView
					.findViewById(R.id.answer_date);
			user_name = (TextView) convertView.findViewById(R.id.user_name);
			// Clicks pass a null view and the holder's position at click time.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onItemClickListener.OnAdapterItemClickListener(null, getPosition());
				}
			});
		}
	}
}
