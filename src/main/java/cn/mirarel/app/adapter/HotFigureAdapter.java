/*
 * RecyclerView adapter listing users from JSON objects in the inherited adapters list; each row
 * shows name, signature, avatar and score. The score is drawn in two text sizes with a fixed
 * color. A tap on a row reports its position to the inherited onItemClickListener. The base class
 * is given the default head icon along with the context.
 */
package cn.mirarel.app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.mirarel.app.R;
import cn.mirarel.app.plugin.recyclerview.adapter.MyBaseRecyclerAdapter;
import cn.mirarel.app.util.RoundImageView;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "ViewHolder", "InflateParams" })
public class HotFigureAdapter extends
		MyBaseRecyclerAdapter {

	public HotFigureAdapter(Context context) {
		super(context,R.drawable.user_head_ico);
	}

	// Only view type 0 builds a row, inflated without a parent and then given full-width,
	// wrap-height params; other types return null.
	@Override
	public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent,
			int viewType) {
		RecyclerView.ViewHolder returnHolder = null;
		switch(viewType) {
		case 0:
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_hot_figure, null);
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
	public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		//注意：传递过来的参数是ItemViewHolder类型的

		try {
			if (viewHolder instanceof ItemViewHolder) {
				JSONObject jsonObject = adapters.get(position);

				ItemViewHolder holder = (ItemViewHolder) viewHolder;

				holder.userName.setText(jsonObject.getString("username"));
				holder.signature.setText(jsonObject.getString("usersign"));
				setScore(holder.score, jsonObject.getString("score"));
				// Resets the avatar before downLoadImagePendding is asked for "userimage", so a
				// reused holder first shows the default icon rather than the previous user's
				// picture.
				holder.userImg.setImageResource(R.drawable.user_head_ico);
				downLoadImagePendding(holder.userImg,
						jsonObject.getString("userimage"));
			
			}
		} catch (JSONException e) {
			// A missing key stops binding part way, leaving the later views with what a reused
			// holder held before.
			e.printStackTrace();
		}
	}

	// Appends the two-character unit "积分", sizing everything before it at 25dp and the unit at
	// 10dp. For "1200" the text "1200积分" has length 6, so indexes 0 to 3 get 25dp and indexes 4
	// and 5 get 10dp. An empty score gives an empty first span.
	private void setScore(TextView score, String scoreStr) {
		String str = scoreStr + "积分";
		SpannableString spannableString = new SpannableString(str);
		spannableString.setSpan(new AbsoluteSizeSpan(25, true), 0,
				str.length() - 2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		spannableString.setSpan(new AbsoluteSizeSpan(10, true),
				str.length() - 2, str.length(),
				Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		// The color is set on the whole view at every bind, so every score row uses it.
		score.setTextColor(Color.parseColor("#ee774f"));
		score.setText(spannableString);
	}

	// 自定义的item展示的ViewHolder
	private class ItemViewHolder extends RecyclerView.ViewHolder {
		public RoundImageView userImg;

		public TextView userName;

		public TextView signature;

		public TextView score;

		public ItemViewHolder(View convertView) {
			super(convertView);
			userImg = (RoundImageView) convertView.findViewById(R.id.user_img);
			userName = (TextView) convertView.findViewById(R.id.user_name);
			signature = (TextView) convertView.findViewById(R.id.signature);
			score = (TextView) convertView.findViewById(R.id.score);
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reports a null view and the holder's position; onItemClickListener must
					// already be set or the tap throws.
					onItemClickListener.OnAdapterItemClickListener(null, getPosition());
				}
			});
		}

	}

}
