/*
 * RecyclerView adapter for fight entries held as JSON objects in the inherited adapters list. Each
 * entry is bound in one of two layouts. When "userid" equals "userid2", the row shows a single
 * user's waiting card; otherwise it shows a running card with both sides' vote counts and their
 * total. Image addresses come from the first object of the "attachs1" or "attachs2" JSON array
 * string. A tap on a row reports its position to the inherited onItemClickListener.
 */
package cn.mirarel.app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.mirarel.app.R;
import cn.mirarel.app.plugin.recyclerview.adapter.MyBaseRecyclerAdapter;
import cn.mirarel.app.util.RoundImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class EndFightAdapter extends MyBaseRecyclerAdapter {

	public EndFightAdapter(Context context) {
		super(context);
	}

	/**
	 * Only view type 0 gets a holder; any other type returns null.
	 */
	@Override
	public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent,
			int viewType) {
		RecyclerView.ViewHolder returnHolder = null;
		switch (viewType) {
		case 0:
			View view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.adapter_end_fight, null);
			// The row is inflated without a parent, so the layout root's own size is not applied;
			// these params make the row span the full width and wrap its height.
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			view.setLayoutParams(layoutParams);
			returnHolder = new ItemViewHolder(view);
			break;

		default:
			break;
		}
		return returnHolder;
	}

	@Override
	public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder,
			int position) {
		try {
			if (viewHolder instanceof ItemViewHolder) {
				JSONObject jsonObject = adapters.get(position);
				ItemViewHolder holder = (ItemViewHolder) viewHolder;
				// Equal ids select the waiting card. Both ids are read as ints, so a non-numeric
				// id throws and the row keeps whatever a reused holder showed.
				if (jsonObject.getInt("userid") == jsonObject.getInt("userid2")) {
					holder.runFightLinear.setVisibility(View.GONE);
					holder.waitFightLinear.setVisibility(View.VISIBLE);
					holder.userName.setText(jsonObject.getString("username"));
					holder.score.setText(jsonObject.getString("score"));
					holder.content.setText(jsonObject.getString("content"));
					// The default head icon replaces whatever a reused holder last showed before
					// downLoadImagePendding is asked for the new image.
					holder.userImg.setImageResource(R.drawable.user_head_ico);
					downLoadImagePendding(holder.userImg,
							jsonObject.getString("userimage"));
					downLoadImagePendding(holder.treasureImage,
							getTreasureImageUrl(jsonObject.getString("attachs1")));
				} else {
					int yeses1 = jsonObject.getInt("yeses1");
					int yeses2 = jsonObject.getInt("yeses2");
					// Total shown beside the two counts: for example, yeses1 = 3 and yeses2 = 5
					// display 3, 5 and 8.
					int yesesCount = yeses1 + yeses2;
					holder.runFightLinear.setVisibility(View.VISIBLE);
					holder.waitFightLinear.setVisibility(View.GONE);
					holder.yeses1TextView.setText(yeses1+"");
					holder.yeses2TextView.setText(yeses2+"");
					holder.yesesCount.setText(yesesCount+"");
					downLoadImagePendding(holder.treasureImage1,
							getTreasureImageUrl(jsonObject.getString("attachs1")));
					downLoadImagePendding(holder.treasureImage2,
							getTreasureImageUrl(jsonObject.getString("attachs2")));
				}
			}
		} catch (JSONException e) {
			// A missing or mistyped key stops binding part way and leaves the row's remaining
			// views as they were.
			e.printStackTrace();
		}
	}

	/**
	 * Parses the string as a JSON array and returns the "addr" of its first object. Invalid JSON,
	 * an empty array or a missing "addr" is caught and yields "".
	 */
	private String getTreasureImageUrl(String attachs) {
		String url = "";
		try {
			JSONArray jsonArray = new JSONArray(attachs);
			JSONObject jsonObject = (JSONObject) jsonArray.get(0);
			url = jsonObject.getString("addr");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return url;
	}

	// 自定义的item展示的ViewHolder

	private class ItemViewHolder extends RecyclerView.ViewHolder {

		public LinearLayout runFightLinear;

		public ImageView treasureImage1;

		public ImageView treasureImage2;

		public TextView yeses1TextView;

		public TextView yeses2TextView;

		public TextView yesesCount;

		public LinearLayout waitFightLinear;

		public ImageView treasureImage;

		public TextView score;

		public RoundImageView userImg;

		public TextView userName;

		public TextView content;

		public ItemViewHolder(View convertView) {
			super(convertView);
			runFightLinear = (LinearLayout) convertView
					.findViewById(R.id.run_fight_linear);
			treasureImage1 = (ImageView) convertView
					.findViewById(R.id.treasureImage1);
			treasureImage2 = (ImageView) convertView
					.findViewById(R.id.treasureImage2);
			yeses1TextView = (TextView) convertView.findViewById(R.id.yeses1);
			yeses2TextView = (TextView) convertView.findViewById(R.id.yeses2);
			yesesCount = (TextView) convertView.findViewById(R.id.yesesCount);
			waitFightLinear = (LinearLayout) convertView
					.findViewById(R.id.wait_fight_linear);
			treasureImage = (ImageView) convertView
					.findViewById(R.id.treasure_image);
			score = (TextView) convertView.findViewById(R.id.score);
			userImg = (RoundImageView) convertView.findViewById(R.id.user_img);
			userName = (TextView) convertView.findViewById(R.id.user_name);
			content = (TextView) convertView.findViewById(R.id.content);
			// onItemClickListener is called without a null check and with a null view, so a
			// listener has to be set before rows are tapped.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onItemClickListener.OnAdapterItemClickListener(null,
							getPosition());
				}
			});
		}

	}

}
