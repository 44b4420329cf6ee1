/*
 * Shows one treasure's details in a list header, pages its comments beneath, and lets the user
 * post a comment, open the join screen or view the treasure's images. onCreate reads the treasure
 * id from the launching intent and starts two HttpThread requests, one for the treasure info and
 * one for the first comment page. Each reply comes back to handleMessage through mHandler, and
 * msg.what picks the method that handles it. The paging fields updown, page and isRefresh are
 * shared by refreshCommentData, the list's load listener and showCommentData. A comment post goes
 * through the same handler and, when the server answers "ok", reloads the comments from the start.
 */
package cn.mirarel.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.mirarel.app.adapter.TreasureCommentsAdapter;
import cn.mirarel.app.util.AppMsgData;
import cn.mirarel.app.util.AppUtil;
import cn.mirarel.app.util.AutoLoadListView;
import cn.mirarel.app.util.HttpThread;
import cn.mirarel.app.util.RoundImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 宝贝详情界面
 *
 */
@SuppressLint("ClickableViewAccessibility")
public class TreasureJoinUIActivity extends BaseActivity implements View.OnClickListener, Handler.Callback {

	/**
	 * Each code is passed to HttpThread and comes back as msg.what, which is how handleMessage
	 * tells the three replies apart, so the three values must stay distinct.
	 */
	private static final int COMMENT_WHAT = 2;// 评论内容请求码
	private static final int TREASURE_WHAT = 1;// 宝贝信息请求码
	private static final int PUBLIC_WHAT = 3;// 提交评论请求码

	/**
	 * Sent as ownertype with both the comment list request and the comment post, so both address
	 * the same set of comments.
	 */
	private static final String OWNER_TYPE = "2";// 评论所属类型

	private Context mContext = null;// 上下文变量
	private Handler mHandler = new Handler(this);// 消息处理器
	private AutoLoadListView mListView;// 刷新视图
	private TreasureCommentsAdapter treasureCommentsAdapter;// 适配器
	/**
	 * "0" for a fresh load from the top and "1" when the list asks for the next page; it is sent
	 * together with the adapter's last sid.
	 */
	private String updown = null;// 翻页方向
	private String ownerid = null;// 宝贝ID
	/**
	 * Reset to 0 by a refresh and raised by one for each further page; it is reported to the list
	 * in setResultSize.
	 */
	private int page = 0;// 页数
	private TextView commentNumTextView = null;// 评论数控件
	private String score = null;// 宝贝积分
	private View header = null;// listview头
	/**
	 * True only for a load started by refreshCommentData, and it makes showCommentData scroll the
	 * list back to the top.
	 */
	private boolean isRefresh = false;// 是否为刷新
	private TextView scoreTextView = null;
	private TextView userName = null;
	private TextView content = null;
	/**
	 * Raw JSON array text from "attachs1"; it stays null until the treasure info reply arrives.
	 */
	private String imageUrls;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_treasure_comments);
		mContext = this;
		// initView must run before the two requests, because it sets ownerid from the extras and
		// creates the adapter that commentsByPage reads the last sid from.
		initView();
		treasureInfoPost();
		refreshCommentData();
		downLoaderListener();
	}

	/**
	 * 初始化界面数据
	 */
	private void initView() {
		mListView = (AutoLoadListView) findViewById(R.id.treasure_comments_list);
		treasureCommentsAdapter = new TreasureCommentsAdapter(mContext);
		mListView.setAdapter(treasureCommentsAdapter);
		header = View.inflate(this, R.layout.activity_treasure_join_ui_header, null);
		mListView.topPadding(header);
		mListView.addHeaderView(header);
		mListView.setOnLoadListener(new OnLoadListenerImpl());
		scoreTextView = (TextView) header.findViewById(R.id.score);
		userName = (TextView) header.findViewById(R.id.user_name);
		content = (TextView) header.findViewById(R.id.content);
		// Header fields start empty and are filled by initTreasureInfo when the info reply
		// arrives.
		scoreTextView.setText("");
		userName.setText("");
		content.setText("");
		Button addButton = (Button) findViewById(R.id.treasure_join);
		addButton.setOnClickListener(this);
		Button commentPost = (Button) findViewById(R.id.comment_post);
		commentPost.setOnClickListener(this);
		commentNumTextView = (TextView) header.findViewById(R.id.comment_num);
		// With no extras, ownerid stays null and is still sent with every request.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			ownerid = bundle.getString("data_sid");
		}
	}

	/**
	 * 重新刷新评论信息
	 */
	private void refreshCommentData() {
		updown = "0";
		page = 0;
		isRefresh = true;
		// The adapter is cleared before commentsByPage, so the sid that call sends comes from an
		// empty adapter rather than the old last comment.
		treasureCommentsAdapter.clearData();
		commentsByPage();
	}

	@Override
	public boolean handleMessage(Message msg) {
		// msg.obj is expected to hold an AppMsgData whose data is JSON text; if that text does not
		// parse, the message is dropped and nothing is updated.
		AppMsgData appMsgData = (AppMsgData) msg.obj;
		JSONObject data = null;
		try {
			data = new JSONObject(appMsgData.getData().toString());
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		switch (msg.what) {
		case COMMENT_WHAT:
			showCommentData(data);
			break;
		case TREASURE_WHAT:
			initTreasureInfo(data);
			break;
		case PUBLIC_WHAT:
			// On a refused post, the server's own result string is what the toast shows.
			if (!"ok".equals(data.optString("result"))) {
				Toast.makeText(getApplicationContext(), data.optString("result"), Toast.LENGTH_SHORT).show();
				break;
			}
			EditText commentContent = (EditText) findViewById(R.id.comment);
			// After a post the server accepted, the input is cleared and the list is reloaded from
			// the start so the new comment appears.
			commentContent.setText("");
			refreshCommentData();
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * 显示评论数据
	 */
	private void showCommentData(JSONObject data) {
		// state 0 means success and 2 means failure for setResultSize. For an "ok" page with 10
		// comments, the list gets state 0, resultSize 10 and the current page. For a refused or
		// broken reply it gets state 2 and resultSize 0.
		int state = 0;
		int resultSize = 0;
		try {
			String result = data.getString("result");
			// If "result" or "data" is missing, the exception sends control to the catch, which
			// marks the load as failed.
			JSONArray commentJsonData = data.getJSONArray("data");
			if ("ok".equals(result)) {
				if (commentJsonData != null) {
					commentNumTextView.setText("共有" + data.getString("comments") + "条评论");
					treasureCommentsAdapter.dataChanged(commentJsonData);
					resultSize = commentJsonData.length();
				}
			} else {
				state = 2;
			}
		} catch (Exception e) {
			e.printStackTrace();
			state = 2;
		}
		mListView.setResultSize(state, resultSize, page);
		// This runs on success and on failure alike, so the list always leaves its loading state.
		mListView.onLoadComplete();
		treasureCommentsAdapter.notifyDataSetChanged();
		if (isRefresh) {
			// Only a refresh jumps back to row 0; a next-page load keeps the current scroll
			// position.
			mListView.requestFocusFromTouch();
			mListView.setSelection(0);
		}
	}

	/**
	 * 填充宝贝信息
	 */
	private void initTreasureInfo(JSONObject data) {
		try {
			String result = data.getString("result");
			if ("ok".equals(result)) {
				// The score is kept in a field so ownerCreate can pass it on to the join screen.
				score = data.getString("score");
				setScore(scoreTextView, score);
				userName.setText(data.getString("username"));
				content.setText(data.getString("content"));
				RoundImageView userImg = (RoundImageView) findViewById(R.id.user_img);
				// The default head icon is set first, then the "userimage" address is handed to
				// downLoadImagePendding for this view.
				userImg.setImageResource(R.drawable.user_head_ico);
				downLoadImagePendding(userImg, data.getString("userimage"));
				userImg.setOnClickListener(new ShowUserClickListenerImpl(data.getString("userid")));
				// The full attachment list is kept for the image viewer; the header shows only its
				// first image.
				imageUrls = data.getString("attachs1");
				ImageView treasureImage1 = (ImageView) findViewById(R.id.treauser_img1);
				TextView treauserImgNum = (TextView) header.findViewById(R.id.treauser_img_num);
				downLoadImagePendding(treasureImage1, getTreasureImageUrl(imageUrls, treauserImgNum));
				treasureImage1.setOnClickListener(this);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置积分样式
	 */
	private void setScore(TextView score, String num) {
		// For num "120" the text is "120积分". Indices 0 to 2 ("120") get 25dip and the last two
		// characters ("积分") get 10dip, because the split point is length − 2.
		String text = num + "积分";
		SpannableString spannableInfo = new SpannableString(text);
		spannableInfo.setSpan(new AbsoluteSizeSpan(25, true), 0, text.length() - 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		spannableInfo.setSpan(new AbsoluteSizeSpan(10, true), text.length() - 2, text.length(),
				Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		score.setTextColor(Color.parseColor("#eeba0a"));
		score.setText(spannableInfo);
	}

	/**
	 * 
	 * 显示图片数量并获取第一张图片地址
	 * 
	 */
	private String getTreasureImageUrl(String attachs, TextView treauserImgNum) {
		// Parses the attachment array, writes its size into the label and returns the first item's
		// "addr". For [{addr:a},{addr:b}] the label reads 共2张 and a is returned. If the array is
		// empty or the text is not valid JSON, get(0) or the parse throws, the label is left
		// unchanged and "" is returned.
		JSONArray jsonArray = null;
		String imgUrl = "";
		try {
			jsonArray = new JSONArray(attachs);
			JSONObject item = (JSONObject) jsonArray.get(0);
			treauserImgNum.setText("共" + jsonArray.length() + "张");
			imgUrl = item.getString("addr");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return imgUrl;
	}

	/**
	 * 提交评论
	 */
	private void commentPost() {
		EditText commentTextView = (EditText) findViewById(R.id.comment);
		String message = commentTextView.getText().toString().trim();
		// Because the text is trimmed first, input made only of whitespace counts as empty: a
		// toast is shown and no request is sent.
		if (message.length() == 0) {
			Toast.makeText(getApplicationContext(), "请输入评论", Toast.LENGTH_SHORT).show();
		} else {
			try {
				String url = "/fsb?action=comment_post";
				String[] urlName = new String[] { "ownertype", "ownerid", "comment" };
				String[] urlValue = new String[] { OWNER_TYPE, ownerid, message };
				new HttpThread(TreasureJoinUIActivity.this, mHandler, url, urlName, urlValue, PUBLIC_WHAT).start();
			} catch (Exception e) {
				// A failure to start the request is handed to mHandler rather than thrown out of
				// the click handler.
				mHandler.sendMessage(AppUtil.newMessage("HttpThreadWithUplod_ERR", "系统错误"));
			}
			// The keyboard is hidden whenever there was text to send, whether or not the request
			// started.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(commentTextView.getWindowToken(), 0);
		}
	}

	/**
	 * 加载宝贝信息
	 */
	private void treasureInfoPost() {
		// The treasure is looked up by the same ownerid that the comment requests use.
		String[] name = new String[] { "treasureid" };
		String[] value = new String[] { ownerid };
		String url = "/fsb?action=treasure_view";
		new HttpThread(mContext, mHandler, url, name, value, TREASURE_WHAT).start();
	}

	/**
	 * 按页加载评论
	 */
	private void commentsByPage() {
		// Pages are asked for relative to the last comment the adapter holds, not by page number.
		String lastSid = treasureCommentsAdapter.getLastSid();
		String[] urlName = { "sid", "updown", "ownerid", "ownertype" };
		String[] urlValue = { lastSid, updown, ownerid, OWNER_TYPE };
		String url = "/fsb?action=comment_list";
		new HttpThread(mContext, mHandler, url, urlName, urlValue, COMMENT_WHAT).start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.treasure_join:
			ownerCreate();
			break;
		case R.id.comment_post:
			commentPost();
			break;
		case R.id.treauser_img1:
			toPagerImageActivity(imageUrls);
			break;
		default:
			break;
		}
	}

	/**
	 * 参与宝贝
	 */
	private void ownerCreate() {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// score is null if the treasure info has not arrived yet or its reply was not "ok".
		bundle.putString("data_sid", ownerid);
		bundle.putString("score", score);
		intent.putExtras(bundle);
		intent.setClass(mContext, TreasureJoinActivity.class);
		startActivity(intent);
	}

	/**
	 * 查看图片界面
	 */
	private void toPagerImageActivity(String imageurls) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putStringArrayList("imageUrls", getImageUrls(imageurls));
		// The viewer opens at the first image; the position is passed as a string.
		bundle.putString("position", "0");
		intent.putExtras(bundle);
		intent.setClass(mContext, PagerImageActivity.class);
		startActivityForResult(intent, 1);
	}

	/**
	 * 获取图片数组
	 */
	private ArrayList<String> getImageUrls(String imageurls) {
		// Collects the "addr" of each item in order. If one item is bad, the loop stops there and
		// the addresses gathered so far are returned, so the list can be shorter than the array.
		JSONArray jsonArray = null;
		ArrayList<String> imgUrls = new ArrayList<String>();
		try {
			jsonArray = new JSONArray(imageurls);
			String imgUrl = "";
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject item = (JSONObject) jsonArray.get(i);
				imgUrl = item.getString("addr");
				imgUrls.add(imgUrl);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return imgUrls;
	}

	/**
	 * 加载数据实现类
	 */
	private class OnLoadListenerImpl implements AutoLoadListView.OnLoadListener {
		@Override
		public void onLoad() {
			// Asks for the next page after the current last sid; isRefresh is cleared so the list
			// does not jump back to the top.
			updown = "1";
			page += 1;
			isRefresh = false;
			commentsByPage();
		}
	}

	/**
	 * 跳转到用户页面
	 * 
	 */
	private class ShowUserClickListenerImpl implements View.OnClickListener {

		/**
		 * The user id is captured when the treasure info arrives and is passed on as data_sid.
		 */
		private String userid = null;

		public ShowUserClickListenerImpl(String userid) {
			this.userid = userid;
		}

		@Override
		public void onClick(View view) {

			Intent intent = new Intent(mContext, UserHomeActivity.class);
			intent.putExtra("data_sid", userid);
			TreasureJoinUIActivity.this.startActivity(intent);
		}
	}
}
