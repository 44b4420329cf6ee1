/*
 * Shows treasures in a RecyclerView and counts down each row's remaining time against server time.
 * The first row bound seeds serverDate from its "serverdt" value. After start(), runnable adds one
 * second to serverDate each second and calls notifyDataSetChanged, so visible rows are rebound and
 * timeStr recomputes their text. stop() clears isPlay, so the next tick neither advances the time
 * nor reschedules.
 */
package cn.mirarel.app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.mirarel.app.R;
import cn.mirarel.app.plugin.recyclerview.adapter.MyBaseRecyclerAdapter;
import cn.mirarel.app.util.DateTools;
import cn.mirarel.app.util.RoundImageView;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 等待一杠首页，宝物适配器
 */
@SuppressLint("InflateParams")
public class WaitFightAdapter extends MyBaseRecyclerAdapter{
	//取值窗口
	private final int timeout = 12;
	//handler
	protected Handler handler = new Handler();
	/**
	 * False until start() is called; runnable checks it on every tick.
	 */
	private boolean isPlay;
	//服务器时间
	private Date serverDate = null;
	
	
	public WaitFightAdapter(Context context) {
		super(context);
	}
	
	/**
	 * 创建view
	 */
	@Override
	public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder holder = null;
		// Only view type 0 gets a holder; any other type returns null.
		if(viewType == 0){
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_wait_fight, null);
			// The view is inflated without a parent, so layout params are set here to fill the
			// width and wrap the height.
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			holder = new ItemViewHolder(view);
		}
		return holder;
	}

	/**
	 * 绑定view
	 */
	@Override
	public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
		/**
		 * content:宝物的宣言
		 * username:发布用戶的name
		 * userimage:发布用户的头像地址
		 * score:积分
		 * attachs1:该宝物图片的集合
		 * [{"addr":"<imageAddr>"},{"addr":"<imageAddr>"},...]
		 * dt2:结束时间(时间字符串)
		 * serverdt:系统时间
		 */
		try {
			if(holder instanceof ItemViewHolder){
				JSONObject json = adapters.get(position);
				ItemViewHolder viewHolder = (ItemViewHolder)holder;
				//服务器时间
				if(serverDate == null){
					// Read only while serverDate is null, so only the first bound row's value is
					// used; after that the tick advances it.
					serverDate = DateTools.stringToDate(json.getString("serverdt"));
				}
				//时间
				viewHolder.timeTextView.setText(timeStr(json.getString("dt2") , timeout));
				//用户名
				viewHolder.userName.setText(json.getString("username"));
				//分数
				setScore(viewHolder.score, json.getString("score"));
				//内容
				viewHolder.content.setText(json.getString("content"));
				//用户头像
				viewHolder.userImg.setImageResource(R.drawable.user_head_ico);
				downLoadImagePendding(viewHolder.userImg, json.getString("userimage"));
				//宝物图片
				downLoadImagePendding(viewHolder.treasureImage, getTreasureImageUrl(json.getString("attachs1")));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 积分显示：数字大字号，"积分"小字号
	 */
	private void setScore(TextView score,String scoreStr){
		// The suffix is two characters, so the last two positions get the 10 dip span and the rest
		// get 25 dip. For example, "120" becomes "120积分" (length 5), with positions 0 to 3 large
		// and 3 to 5 small.
		scoreStr += "积分";
		SpannableString spannableString = new SpannableString(scoreStr);// 输入要显示的文字内容
		AbsoluteSizeSpan span1 = new AbsoluteSizeSpan(25, true);
		AbsoluteSizeSpan span2 = new AbsoluteSizeSpan(10, true);
		spannableString.setSpan(span1, 0, scoreStr.length() - 2,Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		spannableString.setSpan(span2, scoreStr.length() - 2, scoreStr.length(),Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		
		score.setTextColor(Color.parseColor("#eeba0a"));
		score.setText(spannableString);
	}
	/**
	 * 宝物图片地址
	 * @return
	 */
	private String getTreasureImageUrl(String attachs1){
		String url = "";
		try {
			JSONArray jsonArray = new JSONArray(attachs1);
			// Only the first attachment's addr is used. A malformed string or an empty array
			// raises JSONException, and "" is returned.
			JSONObject jsonObject = (JSONObject) jsonArray.get(0);
			url = jsonObject.getString("addr");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return url;
	}

	
	/**
	 * 时间字符串处理
	 * 
	 * @param datestr
	 *            结束时间
	 * @param timeout
	 *            时间轴总长度
	 */
	private String timeStr(String datestr, int timeout) {
		// dt2 is parsed and passed with timeout to DateTools.getCalendarDate, then compared with
		// the advancing serverDate. An "end" result becomes "已结束"; any other result is wrapped as
		// "还有" plus the text plus "结束".
		Date computeDate = DateTools.stringToDate(datestr);
		computeDate = DateTools.getCalendarDate(computeDate, timeout);
		String showDate = DateTools.formatRemainingTime(serverDate, computeDate);
		if ("end".equals(showDate)) {
			showDate = "已结束";
		} else {
			showDate = "还有" + showDate + "结束";
		}
		return showDate;
	}
	
	/**
	 * viewHandler
	 */
	class ItemViewHolder extends RecyclerView.ViewHolder{
		
		public ImageView treasureImage;//宝物图片
		public TextView score;//积分
		public RoundImageView userImg;//用户头像
		public TextView userName;//用户名
		public TextView content;//宣言
		public TextView timeTextView = null;
		
		public ItemViewHolder(View convertView) {
			super(convertView);
			
			treasureImage = (ImageView) convertView.findViewById(R.id.treasure_image);
			score = (TextView) convertView.findViewById(R.id.score);
			userImg = (RoundImageView) convertView.findViewById(R.id.user_img);
			userName = (TextView) convertView.findViewById(R.id.user_name);
			content = (TextView) convertView.findViewById(R.id.content);
			timeTextView = (TextView) convertView.findViewById(R.id.treasureEndDate);
			
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Reports the holder's position, with a null view, to the listener held by the
					// base adapter.
					onItemClickListener.OnAdapterItemClickListener(null, getPosition());
				}
			});
			
			
		}
		
	}
	
	// 每秒推进服务器时间并刷新倒计时
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			if(isPlay){
				if(serverDate!=null){
					serverDate = DateTools.addDateSecon(serverDate, 1);
				}
				// The next tick is posted before the rebind and only while isPlay is true; that
				// check is what ends the loop after stop().
				handler.postDelayed(this, 1000);
				notifyDataSetChanged();
			}
		}
	};
	
	public void start(){
		isPlay = true;
		// Runs the first tick at once, which also rebinds the rows immediately.
		runnable.run();
	}
	
	public void stop(){
		isPlay = false;
	}
	
	

}
