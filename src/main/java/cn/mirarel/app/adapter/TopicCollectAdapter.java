/*
 * Fills one row per favourited-topic JSON object. A layout is inflated only when there is no
 * recycled view, and the child views are cached in a ViewHolder stored as the view's tag. If a
 * best reply exists, the row shows it with its vote count and the replier's avatar; otherwise it
 * shows the topic content and hides those two views. The row also shows when the topic was
 * collected.
 */
package cn.mirarel.app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.mirarel.app.R;
import cn.mirarel.app.util.RoundImageView;

import org.json.JSONObject;

@SuppressLint({ "ViewHolder", "InflateParams" })
public class TopicCollectAdapter extends MyBaseAdapter{

	public TopicCollectAdapter(Context context) {
		super(context);
	}
	
	private View getConvertView(View convertView){
		if(convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.adapter_topic_collect,null);
			ViewHolder viewHolder = new ViewHolder(convertView);
			// getView reads this tag back to skip the findViewById lookups on recycled rows.
			convertView.setTag(viewHolder);
		}
		return convertView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// With an empty data list the incoming convertView is returned unchanged, which may be
		// null.
		if(adapters.size() != 0){
			try {
				JSONObject jsonObject = adapters.get(position);
				convertView = getConvertView(convertView);
				ViewHolder holder = (ViewHolder)convertView.getTag();
				
				holder.title.setText(jsonObject.getString("title"));
				String replyContent = jsonObject.getString("reply_best_content");//最佳回复
				if(!"".equals(replyContent) && replyContent != null){
					// Both views must be made visible again, because a recycled row may have had
					// them hidden by the no-reply branch.
					holder.commentNum.setVisibility(View.VISIBLE);
					holder.userImg.setVisibility(View.VISIBLE);
					holder.content.setText(jsonObject.getString("reply_best_content"));
					holder.commentNum.setText(jsonObject.getString("reply_yeses"));
					// The placeholder is set before the asynchronous download so a recycled row
					// does not keep showing the previous avatar.
					holder.userImg.setImageResource(R.drawable.user_head_ico);
					downLoadImagePendding(holder.userImg, jsonObject.getString("reply_best_user_image"));
				}
				else{//无最佳回复传content字段的内容
					holder.content.setText(jsonObject.getString("content"));
					holder.commentNum.setVisibility(View.GONE);
					holder.userImg.setVisibility(View.GONE);
				}
				// Keeps only the first ten characters of "dt0"; a shorter value throws and is
				// caught below.
				holder.collectDate.setText("收藏时间:"+jsonObject.getString("dt0").subSequence(0,10));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return convertView;
	}
	
	private class ViewHolder {

		public RoundImageView userImg;//用户头像
		
		public TextView title;
		
		public TextView content;
		
		public TextView commentNum;
		
		public TextView collectDate;

		public ViewHolder(View convertView) {
			
			userImg = (RoundImageView)convertView.findViewById(R.id.user_img);
			title = (TextView)convertView.findViewById(R.id.topic_title);
			content = (TextView)convertView.findViewById(R.id.topic_content);
			commentNum = (TextView)convertView.findViewById(R.id.commentNum);
			collectDate = (TextView)convertView.findViewById(R.id.collect_date);
		}
	}

}
