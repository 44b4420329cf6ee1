/*
 * Lists score history entries, each a JSON object turned into a label for its operation code, a
 * description, a signed score and a reformatted date. Only view type 0 gets a holder, and binding
 * reads the row from adapters by position.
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
import cn.mirarel.app.util.DateTools;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的--》我的积分--》积分详情
 */
@SuppressLint({ "ViewHolder", "InflateParams", "SimpleDateFormat" })
public class MyScoreAdapter extends MyBaseRecyclerAdapter {
	// Static and shared by every instance; maps the "optype" code string to its display label, so
	// "20" gives the reply label.
	private static Map<String, String> myScoreMap = new HashMap<String, String>();
	static {
		myScoreMap.put("0", "系统活动");
		myScoreMap.put("10", "发表话题");
		myScoreMap.put("20", "发表回复");
		myScoreMap.put("30", "收获点赞");
		myScoreMap.put("40", "斗宝活动");
	}
	
	public MyScoreAdapter(Context context) {		
		super(context);
	}

	@Override
	public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder holder = null;
		View view = null;

		// Any other view type leaves holder null.
		if (viewType == 0) {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_my_score, null);
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			holder = new ItemViewHolder(view);
		}

		return holder;
	}

	@Override
	public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		// A missing or mistyped field throws JSONException, which is caught below, so binding
		// stops at that field.
		try {
			if (viewHolder instanceof ItemViewHolder) {
				JSONObject jsonObject = adapters.get(position);
				ItemViewHolder holder = (ItemViewHolder) viewHolder;
				holder.optype.setText(getOptType(jsonObject.getString("optype")));
				holder.content.setText(jsonObject.getString("content"));
				holder.score.setText(getScore(jsonObject.getInt("score")));
				holder.dt0.setText(getDt(jsonObject.getString("dt0")));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}

	/**
	 * 格式化一下分数，如果是正的，前面就加一个"+"号，负的就不加了
	 * @param score
	 * @return
	 */
	private String getScore(int score) {
		// Only values above zero get the sign: 5 gives "+5", while 0 gives "0" and -3 gives "-3".
		return score > 0 ? "+" + score : score + "";
	}

	/**
	 * 获利积分操作的类型
	 * @param type
	 */
	private String getOptType(String type) {
		// Codes not in the map, such as "50", fall back to the default label.
		return myScoreMap.containsKey(type) ? myScoreMap.get(type) : "默认的活动积分";
	}

	/**
	 * 操作的时间
	 * @param dateStr
	 */
	private String getDt(String dateStr) {
		Date date = DateTools.stringToDate(dateStr);
		// A new formatter on each call avoids sharing a SimpleDateFormat, which is not
		// thread-safe; the pattern gives year, month and day with Chinese unit characters, then
		// the 24-hour hour and minute.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
		return sdf.format(date);
	}

	/**
	 * ItemHolder
	 */
	private class ItemViewHolder extends RecyclerView.ViewHolder {
		public TextView optype;
		public TextView content;
		public TextView score;
		public TextView dt0;

		public ItemViewHolder(View convertView) {
			super(convertView);
			optype = (TextView) convertView.findViewById(R.id.optype);
			content = (TextView) convertView.findViewById(R.id.content);
			score = (TextView) convertView.findViewById(R.id.score);
			dt0 = (TextView) convertView.findViewById(R.id.dt0);
		}
	}
}
