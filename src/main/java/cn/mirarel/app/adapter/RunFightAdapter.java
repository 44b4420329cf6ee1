/*
 * Lists contest rows, each showing two treasure images, the vote counts from "yeses1" and "yeses2"
 * with their sum, and a countdown to the round's end. The end is "dt2" plus 168 hours, measured
 * against serverDate. serverDate is read once from the first bound row's "serverdt" and then moved
 * forward one second per tick. start() runs a self-reposting runnable on handler that advances the
 * clock and rebinds every row each second; stop() clears isPlay so the chain ends on its next
 * tick. Call start() once data is bound and stop() when the screen goes away.
 */
package cn.mirarel.app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.mirarel.app.R;
import cn.mirarel.app.plugin.recyclerview.adapter.MyBaseRecyclerAdapter;
import cn.mirarel.app.util.DateTools;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 7阶宝-->斗宝
 *
 */
@SuppressLint("InflateParams")
public class RunFightAdapter extends MyBaseRecyclerAdapter {
	protected Handler handler = new Handler();
	/**
	 * The hours added to "dt2" in timeStr; 168 hours is seven days.
	 */
	private final int timeout = 168; // 每个回合为168小时
	/**
	 * Null until the first bind; the "serverdt" values of later rows are ignored.
	 */
	private Date serverDate = null ; // 服务器当前的时间 每秒加一
	private boolean isPlay; // 用来定时刷新时间

	public RunFightAdapter(Context context) {		
		super(context);		
	}

	@Override
	public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder holder = null;
		View view = null;

		if (viewType == 0) {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_run_fight, null);
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			holder = new ItemViewHolder(view);		
		}

		return holder;
	}

	@Override
	public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		try {			
			if (viewHolder instanceof ItemViewHolder) {
				JSONObject json = adapters.get(position);
				ItemViewHolder holder = (ItemViewHolder) viewHolder;
				if(serverDate == null){
					serverDate = DateTools.stringToDate(json.getString("serverdt"));					
				}
	
				holder.timeTextView.setText(timeStr(json.getString("dt2"), timeout));
				// Integer.valueOf throws NumberFormatException on non-numeric text, which the
				// JSONException catch below does not handle.
				int yeses1 = getInteger(json.getString("yeses1"));
				int yeses2 = getInteger(json.getString("yeses2"));
				// For example, 3 and 4 votes show a total of 7.
				int count = yeses1 + yeses2;

				holder.yeses1TextView.setText(yeses1 + "");
				holder.yeses2TextView.setText(yeses2 + "");
				holder.yesesCount.setText(count + "");
				downLoadImagePendding(holder.treasureImage1,getTreasureImageUrl(json.getString("attachs1")));
	
				// "attachs2" is optional. When it is absent, treasureImage2 is cleared, so a recycled
				// row does not keep another row's image.
				if (json.has("attachs2")) {
					downLoadImagePendding(holder.treasureImage2,getTreasureImageUrl(json.getString("attachs2")));
				} else {
					ImageLoader.getInstance().cancelDisplayTask(holder.treasureImage2);
					holder.treasureImage2.setImageDrawable(null);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * 从附件JSON中取第一张图片的地址，出错时返回空串
	 * @param attachs
	 * @return
	 */
	private String getTreasureImageUrl(String attachs) {
		// An empty array, text that is not an array, or a first element without "addr" each end in
		// JSONException, leaving the empty result.
		String imageUrl = "";

		try {
			imageUrl = ((JSONObject) new JSONArray(attachs).get(0)).getString("addr");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return imageUrl;
	}

	/**
	 * 时间 日 小时 分
	 * @param datestr
	 * @param hour
	 * @return
	 */
	private String timeStr(String datestr, int hour) {
		Date computeDate = DateTools.stringToDate(datestr);
		computeDate = DateTools.getCalendarDate(computeDate, hour);
		// The result is "end" once serverDate passes dt2 plus 168 hours; otherwise the remaining
		// time is wrapped in the surrounding text.
		String showDate = DateTools.formatRemainingTime(serverDate, computeDate);
		
		if ("end".equals(showDate)) {
			showDate = "已结束";
		} else {
			showDate = "还有" + showDate + "结束";
		}

		return showDate;
	}

	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// Once stop() clears isPlay, the runnable returns without reposting.
			if (isPlay) {
				if (serverDate != null) {
					serverDate = DateTools.addDateSecon(serverDate, 1);
				}

				// The runnable reposts itself before the refresh, so each tick schedules the next
				// one a second later.
				handler.postDelayed(this, 1000);
				RunFightAdapter.this.notifyDataSetChanged();
			}
		}
	};

	public void start() {
		isPlay = true;
		// A tick still pending from before stop() is dropped, so only one chain runs.
		handler.removeCallbacks(runnable);
		// The first tick runs at once on the calling thread, advancing the clock a second and
		// refreshing, so start() should run on the thread that created handler.
		runnable.run();
	}

	public void stop() {
		isPlay = false;
	}

	private int getInteger(String str) {
		return Integer.valueOf(str);
	}

	class ItemViewHolder extends RecyclerView.ViewHolder {
		public ImageView treasureImage1;
		public ImageView treasureImage2;
		public TextView yeses1TextView;
		public TextView yeses2TextView;
		public TextView yesesCount;
		public TextView timeTextView = null; // timeout时间

		public ItemViewHolder(View convertView) {
			super(convertView);
			treasureImage1 = (ImageView) convertView.findViewById(R.id.treasureImage1);
			treasureImage2 = (ImageView) convertView.findViewById(R.id.treasureImage2);
			yeses1TextView = (TextView) convertView.findViewById(R.id.yeses1);
			yeses2TextView = (TextView) convertView.findViewById(R.id.yeses2);
			yesesCount = (TextView) convertView.findViewById(R.id.yesesCount);
			timeTextView = (TextView) convertView.findViewById(R.id.treasureEndDate);
			
			//设置当前列表项的点击事件
			convertView.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// Passes null as the first argument along with the position read at click
					// time, so rows that moved since creation still report correctly.
					onItemClickListener.OnAdapterItemClickListener(null, ItemViewHolder.this.getPosition());					
				}
				
			});
		}
	}
}
