/*
 * Binds comment JSON objects into list rows and lets the user like a comment. A click on a row's
 * like area stores that row's count view, animation view and position in shared fields, sets
 * clickflag, and starts an HttpThread with this adapter's handler and the comment id.
 * handleMessage then reads the reply, raises the stored count, writes it back into the row's JSON
 * and plays the animation. Because these fields are shared, clickflag admits one like request at a
 * time; it is cleared on a non-ok reply, on a parse error, or one second after the animation
 * starts.
 */
package cn.mirarel.app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.mirarel.app.R;
import cn.mirarel.app.UserHomeActivity;
import cn.mirarel.app.util.AppMsgData;
import cn.mirarel.app.util.HttpThread;
import cn.mirarel.app.util.RoundImageView;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "ViewHolder", "InflateParams" }) 
public class TreasureCommentsAdapter extends MyBaseAdapter implements Handler.Callback {
	
	//Handler
	private Handler handler = new Handler(this);
	// 赞数字
	private TextView praiseNum = null;
	/**
	 * 赞的动画
	 */
	//动画类
	private Animation animation;
	//用来执行动画的TextView
	private TextView textView;
	//记录点击赞的位置
	private int position = 0;
	private Context context = null;
	// True while a like request or its animation is pending; any further like click is ignored
	// until it is reset.
	private boolean clickflag = false;
	
	
	public TreasureCommentsAdapter(Context context) {
		super(context);
		this.context = context;
		animation = AnimationUtils.loadAnimation(context, R.anim.animation);
	}
	
	// Inflates a row and tags it with a new ViewHolder only when no recycled view is given; a
	// recycled view keeps the holder it was already tagged with.
	private View getConvertView(View convertView,int layout){
		// 声明ViewHolder类，用来存储 要填入数据的控件
		ViewHolder holder;
		if(convertView == null){
			// 加载要显示viewItem的布局
			convertView = LayoutInflater.from(context).inflate(layout, null);
			// 初始化holder
			holder = new ViewHolder(convertView);
			// 将holder夹带到这个view中
			convertView.setTag(holder);
		}
		return convertView;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if(adapters.size() != 0){
			try {
				convertView = getConvertView(convertView,  R.layout.adapter_treasure_comments);
				// 加载holder，准备数据
				ViewHolder holder = (ViewHolder) convertView.getTag();
				/**
				 * "username"			用户名
				 * "dt"					时间字符串
				 * "userid"				用户id
				 * "rates"				赞次数
				 * "content"			内容
				 * "user_image"			用户头像
				 * "data_sid"			评论id
				 * "dtmin"				距今分钟数
				 */
				JSONObject jsonObject = adapters.get(position);
				// 用户名
				holder.userName.setText(jsonObject.getString("username"));
				// 内容
				holder.comment.setText(jsonObject.getString("content"));
				holder.commentDate.setText(getIdentifyDate(jsonObject.getInt("dtmin"), jsonObject.getString("dt")));
				// 头像
				holder.userImg.setImageResource(R.drawable.user_head_ico);
				// The default head icon is set first so that a recycled row does not keep showing
				// the previous user's avatar while this one loads.
				this.downLoadImagePendding(holder.userImg , jsonObject.getString("user_image"));
				// 头像显示
				holder.userImg.setOnClickListener(new ShowUserClickListenerImpl(jsonObject.getString("userid")));
				// 点赞数
				holder.praiseNum.setText(jsonObject.getString("rates")+" 赞");
				// 点赞按钮
				holder.praiseArea.setOnClickListener(new OnClickListenerImpl(position, jsonObject.getString("data_sid")));
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return convertView;
	}
	/**
	 * 用户主页显示
	 */
	private class ShowUserClickListenerImpl implements View.OnClickListener{
		//用户id
		private String userid = null;
		/**
		 * 构造函数
		 */
		public ShowUserClickListenerImpl(String userid){
			this.userid = userid;
		}
		/**
		 * 点击事件
		 */
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, UserHomeActivity.class);
			intent.putExtra("data_sid", userid);
			context.startActivity(intent);
		}
		
	}
	/**
	 * 赞点击
	 */
	private class OnClickListenerImpl implements View.OnClickListener{
		private int index = 0;
		private String commentId = null;
		public OnClickListenerImpl(int index , String commentId){
			this.index = index;
			this.commentId = commentId;
		}
		@Override
		public void onClick(View v) {
			if(!clickflag){
				// v is the clicked praise area, so the count and animation views are looked up
				// inside it; they and the bound row index are kept in fields for handleMessage to
				// use.
				praiseNum = (TextView) v.findViewById(R.id.praise_num);
				textView = (TextView) v.findViewById(R.id.animation);
				position = index;
				praisePost(commentId);
				clickflag = true;
			}
		}
		
	}
	/**
	 * 赞处理
	 */
	@Override
	public boolean handleMessage(Message msg) {
		// msg.obj must be an AppMsgData whose data is the JSON reply text. Only a result of "ok"
		// counts the like: rates "4" becomes 5, the view shows "5 赞", and the JSON gets "5" so
		// that a later rebind shows the same count. It returns true only on that path.
		boolean flag = false;
		AppMsgData appMsgData = (AppMsgData) msg.obj;
		String responseText =  appMsgData.getData().toString();
		try {
			JSONObject jsonObject = new JSONObject(responseText);
			String message = jsonObject.getString("result");
			if("ok".equals(message)){
				// position is the shared field from the last accepted click, which is why
				// clickflag blocks a second click until this reply is handled.
				jsonObject = adapters.get(position);
				int num = Integer.valueOf(jsonObject.getString("rates")) + 1;
				praiseNum.setText(num+" 赞");
				jsonObject.put("rates", num + "");
				//执行动画
				excAnimation();
				flag  = true;
			}else{
				//允许再次点击
				clickflag = false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			//允许再次点击
			clickflag = false;
		}
		return flag;
	}
	/**
	 * 赞动画
	 */
	private synchronized void  excAnimation(){
		textView.setVisibility(View.VISIBLE);
		textView.startAnimation(animation);
		// This Handler uses the calling thread's looper; after 1000 ms it hides the animation view
		// and clears clickflag, which re-enables liking after a success.
		new Handler().postDelayed(new Runnable(){

			@Override
			public void run() {
				textView.setVisibility(View.GONE);
				clickflag = false;
			}
			
		}, 1000);
	}
	
	/**
	 * 赞
	 */
	private void praisePost(String commentId){
		//url
		String url = "/fsb?action=comment_rate";
		//params
		String[] params = {"commentid"};
		String[] values = {commentId};
		//post
		new HttpThread(context, handler, url, params, values).start();
	}
	
	/**
	 * 处理时间显示
	 */
	private String getIdentifyDate(int dtmin, String dt){
		// dtmin is minutes since posting. Zero or less gives "刚刚", 1 to 59 gives minutes (30 gives
		// "30分钟前"), 60 to 1440 gives whole hours by integer division (150 gives "2小时前"), and above
		// 1440 the dt string is returned unchanged.
		String date = dt;
		if(dtmin <= 1440){
			if(dtmin >= 60){
				date = (dtmin/60) + "小时前";
			}else if(dtmin >= 1){
				date = dtmin + "分钟前";
			}else{
				date = "刚刚";
			}
		}
		return date;
	}
	
	/**
	 * 控件集合类
	 */
	private class ViewHolder {
		// 用户头像
		public RoundImageView userImg;
		// 用户名
		public TextView userName;
		// 评论内容
		public TextView comment;
		// 评论时间
		public TextView commentDate;
		// 点赞数
		public TextView praiseNum;
		//点赞区域
		public LinearLayout praiseArea;
		
		public ViewHolder(View convertView){
			userImg = (RoundImageView) convertView.findViewById(R.id.user_img);
			userName = (TextView) convertView.findViewById(R.id.user_name);
			comment = (TextView) convertView.findViewById(R.id.comment_content);
			commentDate = (TextView) convertView.findViewById(R.id.comment_date);
			praiseNum = (TextView) convertView.findViewById(R.id.praise_num);
			praiseArea = (LinearLayout) convertView.findViewById(R.id.praise_area);
		}
	}

}
