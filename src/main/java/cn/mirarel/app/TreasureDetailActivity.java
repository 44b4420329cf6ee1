/*
 * Shows one treasure's two sides, their vote counts and a paged comment list, and lets the user
 * comment, vote and open the images. Every request runs on an HttpThread that reports back through
 * mHandler, and handleMessage routes each reply by its what code to the matching update method.
 * onCreate must build the views and read ownerid from the intent before the first requests,
 * because those requests send ownerid. The paging fields updown, page and isRefresh are shared by
 * the refresh path, the load-more listener and showCommentData. The vote choice in rate is shared
 * by the request and its reply, and on back the vote outcome goes to the caller as the activity
 * result.
 */
package cn.mirarel.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.KeyEvent;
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
import cn.mirarel.app.util.TimeTextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 宝贝详情activity
 */
@SuppressLint("ClickableViewAccessibility")
public class TreasureDetailActivity extends BaseActivity implements View.OnClickListener , Handler.Callback{

	/**
	 * Sent as ownertype with both the comment post and the comment list requests.
	 */
	private static final String OWNER_TYPE = "2";
	/**
	 * HttpThread delivers each reply with the code it was started with, and handleMessage switches
	 * on that code to pick the update method.
	 */
	private static final int TREASURE_WHAT = 1001;
	private static final int COMMENT_WHAT = 2001;
	private static final int PUBLIC_WHAT = 3001;
	private static final int RATE_WHAT = 4001;
	
	private Context mContext = null;
	private AutoLoadListView mListView;
	private TreasureCommentsAdapter treasureCommentsAdapter;
	/**
	 * "0" for a reload from the start and "1" for the next page; it is sent with the comment list
	 * request.
	 */
	private String updown = null;
	private String ownerid = null;
	private Handler mHandler = null;
	/**
	 * Page counter: reset to 0 on refresh, raised by one on each load more, and passed to the list
	 * in showCommentData.
	 */
	private int page = 0;
	/**
	 * Holds "up" or "down" for the last side chosen; treasureYeses sends it and rateReturn reads
	 * it to tell which count to raise.
	 */
	private String rate = "";
	private View header = null;
    /**
     * Raw JSON arrays from attachs1 and attachs2, in which each entry's addr is an image URL; they
     * are parsed again when an image is tapped.
     */
    private String imageUrls1;
    private String imageUrls2;
    /**
     * True for a reload from page 0, so that showCommentData scrolls back to the top; false while
     * loading more.
     */
    private boolean isRefresh = false;
    private TextView commentNumTextView = null;
    /**
     * Result code set by returnClick; the list fragment also uses it as the request code when it
     * opens this screen.
     */
    public static final int RATE_STATE = 1002;
    
    /**
     * Values of rateState, one for each side that can be voted for.
     */
    public static final int POSITIVE = 1;
    public static final int NEGATIVE = 2;
    
    /**
     * 0 until a vote succeeds, then POSITIVE or NEGATIVE. Returned to the caller in "rate_state".
     */
    private int rateState = 0;
    
    private TimeTextView treasere_date = null;
    private TextView score = null;
    
	private TextView userName1 = null;
	private TextView content1 = null;
	private TextView yeses1 = null;
	
	private TextView userName2 = null;
	private TextView content2 = null;
	private TextView yeses2 = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features can no longer be requested once
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_treasure_comments);
		mContext = this;
		mHandler = new Handler(this);
		// initView must run first because initListener looks up the comment count inside the
		// header it inflates, and treasureInfoPost needs the ownerid that initListener reads.
		initView();
		initListener();
		treasureInfoPost();
		refreshCommentData();
		downLoaderListener();
	}
	
	/**
	 * Inflates the header that holds both sides and blanks its text until the treasure reply fills
	 * it. It then attaches the header above the comments and wires load-more to
	 * OnLoadListenerImpl.
	 */
	private void initView(){
		mListView = (AutoLoadListView) findViewById(R.id.treasure_comments_list);
		treasureCommentsAdapter = new TreasureCommentsAdapter(mContext);
		mListView.setAdapter(treasureCommentsAdapter);
		
		header = View.inflate(this, R.layout.activity_treasure_detail_header, null);
	
		treasere_date = (TimeTextView) header.findViewById(R.id.treasere_date);
		score = (TextView) header.findViewById(R.id.score);
		
		userName1 = (TextView) header.findViewById(R.id.user_name1);
		content1 = (TextView) header.findViewById(R.id.content1);
		yeses1 = (TextView) header.findViewById(R.id.yeses1);
		
		userName2 = (TextView) header.findViewById(R.id.user_name2);
		content2 = (TextView) header.findViewById(R.id.content2);
		yeses2 = (TextView) header.findViewById(R.id.yeses2);
	
		// Cleared so that nothing shows before initTreasureInfo runs; the fields stay blank if
		// that reply fails.
		treasere_date.setText("");
		score.setText("");
		userName1.setText("");
		content1.setText("");
		yeses1.setText("");
		
		userName2.setText("");
		content2.setText("");
		yeses2.setText("");
		mListView.topPadding(header);
		mListView.addHeaderView(header);
		mListView.setOnLoadListener(new OnLoadListenerImpl());
	}
	
	/**
	 * Load more moves to the next page and asks for comments using the adapter's last sid, keeping
	 * the rows already shown.
	 */
	private class OnLoadListenerImpl implements AutoLoadListView.OnLoadListener {
		@Override
		public void onLoad() {
			updown = "1";
			page++;
			isRefresh = false;
			commentsByPage();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
		// Back reports the vote result through returnClick, which also finishes the screen;
		// returning false reports the key as not handled here.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			returnClick(null);}
		return false;
	}
	
	@Override
	public void returnClick(View view){
		// The launching intent is reused to carry the treasure id and rateState back, so the
		// caller can update that row's counts.
		Intent intent = getIntent();
		
		intent.putExtra("data_sid", ownerid);
		intent.putExtra("rate_state", rateState);
		this.setResult(RATE_STATE,intent);
		
		finish();
    }
	
	/**
	 * The post button and both vote areas share this activity's onClick; ownerid stays null when
	 * the intent has no extras.
	 */
	private void initListener(){
		Button commentPost = (Button) findViewById(R.id.comment_post);
		commentPost.setOnClickListener(this);
		
		commentNumTextView = (TextView)header.findViewById(R.id.comment_num);
		findViewById(R.id.yeses1_linearlayout).setOnClickListener(this);
		findViewById(R.id.yeses2_linearlayout).setOnClickListener(this);
		
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			ownerid = bundle.getString("data_sid");
		}
	}
	
	/**
	 * Resets the mode and page, then empties the adapter before commentsByPage reads getLastSid
	 * from it, so the reply fills an empty list.
	 */
	private void refreshCommentData(){
			updown = "0";
			page = 0;
			isRefresh = true;
			treasureCommentsAdapter.clearData();
			commentsByPage();
	}

	@Override
	public boolean handleMessage(Message message) {
		// The message's data is the raw reply text, which is parsed as JSON below.
		AppMsgData msg = (AppMsgData) message.obj;
		final String data = msg.getData().toString();
		JSONObject json = null; 
		try {
			json = new JSONObject(data);
		} catch (JSONException e) {
			e.printStackTrace();
			// An unreadable reply goes on as one without a result, so each case ends its loading.
			json = new JSONObject();
		}
		
		switch (message.what) {
			case TREASURE_WHAT:
				initTreasureInfo(json);
				break;
			case COMMENT_WHAT:
				showCommentData(json);
				break;
			case PUBLIC_WHAT:
				// After a post the server accepted, the input is cleared and comments reload from
				// page 0 so the new comment shows.
				stopLoading();
				// A missing result counts as a failure; the toast shows the server's result text,
				// or 系统错误 when there is none.
				if(!"ok".equals(json.optString("result"))){
					Toast.makeText(getApplicationContext(), json.optString("result", "系统错误"), Toast.LENGTH_SHORT).show();
					break;
				}
				EditText commentContent = (EditText)findViewById(R.id.comment);
				commentContent.setText("");
				refreshCommentData();
				break;
			case RATE_WHAT:
				rateReturn(json);
				break;
			default:
				break;
		}
		return false;
	}
	
	/**
	 * 评价返回
	 * @param json
	 */
	private void rateReturn(JSONObject json){
		// A missing result key throws and ends in the catch, which shows the exception message as
		// a toast.
		try {
			String result = json.getString("result");
			if("ok".equals(result)){
				// rate tells which side was voted for, and the shown count is parsed and raised by
				// one. For example, "12" becomes "13" and rateState becomes POSITIVE. Count text
				// that is not a number throws and ends in the catch.
				if("up".equals(rate)){
					Toast.makeText(getApplicationContext(), "感谢您给正方投了一票!", Toast.LENGTH_SHORT).show();
					TextView yeses1 = (TextView)findViewById(R.id.yeses1);
					int addyeses = Integer.valueOf(yeses1.getText().toString()) + 1;
					yeses1.setText(addyeses + "");
					this.rateState = POSITIVE;
				}
				if("down".equals(rate)){
					Toast.makeText(getApplicationContext(), "感谢您给反方投了一票!", Toast.LENGTH_SHORT).show();
					TextView yeses2 = (TextView)findViewById(R.id.yeses2);
					int addyeses = Integer.valueOf(yeses2.getText().toString()) + 1;
					yeses2.setText(addyeses + "");
					this.rateState = NEGATIVE;
				}
			}else{
				// Any result other than ok is itself the message shown.
				Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 显示评论
	 * @param json
	 */
	private void showCommentData(JSONObject json){
		// state is 0 when the page loaded and 2 when it failed; resultSize is the number of rows
		// this page added.
		int state = 0;
		int resultSize = 0;
		try {
			String result = json.getString("result");
			// Read before result is checked, so a reply without data is treated as a failure even
			// when result is ok.
			JSONArray commentJsonData = json.getJSONArray("data");

			if("ok".equals(result)) {
				if(commentJsonData != null){
					// The header total comes from the comments field, not from the number of rows
					// held.
					commentNumTextView.setText("共有" + json.getString("comments") + "条评论" );
					treasureCommentsAdapter.dataChanged(commentJsonData);
					resultSize = commentJsonData.length();
				}
			}else {
				state = 2;
			}
		} catch (Exception e) {
			e.printStackTrace();
			state = 2;
		}
		
		 // Reached on success and failure alike, so the list's loading state ends on every reply.
		 mListView.setResultSize(state, resultSize, page);
		 mListView.onLoadComplete();
		 treasureCommentsAdapter.notifyDataSetChanged();
		 
		 // Only a reload jumps to the first row; loading more keeps the scroll position.
		 if(isRefresh){
			 mListView.requestFocusFromTouch();
			 mListView.setSelection(0);
		 }
	}
	
	/**
	 * 宝贝信息初始化
	 * @param json
	 */
	private void initTreasureInfo(JSONObject json){
		// Every field is read with getString, so one missing key stops the update at that point
		// and leaves the later views as they were.
		try {
			String result = json.getString("result");
			if("ok".equals(result)) {
				userName1.setText(json.getString("username"));
				content1.setText(json.getString("content"));
				yeses1.setText(json.getString("yeses1"));
				
				userName2.setText(json.getString("username2"));
				content2.setText(json.getString("content2"));
				yeses2.setText(json.getString("yeses2"));
				
				setScore(score, json.getString("score"));
				
				setContentHeight(content1, content2, json.getString("content"), json.getString("content2"));
				
				// The guard keeps the timer from being set and started a second time if this reply
				// arrives again.
				if(! treasere_date.isRun()){
					treasere_date.setTimes(json.getString("dt2"),json.getString("serverdt"),168);
					treasere_date.run();
				}
				
				RoundImageView userImg1 = (RoundImageView) findViewById(R.id.user_img1);
				RoundImageView userImg2 = (RoundImageView) findViewById(R.id.user_img2);
				// The default head icon shows until the download replaces it.
				userImg1.setImageResource(R.drawable.user_head_ico);
				userImg2.setImageResource(R.drawable.user_head_ico);
				downLoadImagePendding(userImg1,json.getString("userimage"));
				downLoadImagePendding(userImg2,json.getString("userimage2"));
				
				// Each avatar opens that side's user home page with the user id captured here.
				userImg1.setOnClickListener(new ShowUserClickListenerImpl(json.getString("userid")));
				userImg2.setOnClickListener(new ShowUserClickListenerImpl(json.getString("userid2")));
				
				ImageView treasureImage1 = (ImageView)header.findViewById(R.id.treauser_img1);
				ImageView treasureImage2 = (ImageView)header.findViewById(R.id.treauser_img2);
				
				TextView treauserImgNum1 = (TextView)header.findViewById(R.id.treauser_img_num1);
				TextView treauserImgNum2 = (TextView)header.findViewById(R.id.treauser_img_num2);
				
				// Kept as raw JSON so that a tap can pass every image to the viewer, while only
				// the first image is shown here.
				imageUrls1 = json.getString("attachs1");
				imageUrls2 = json.getString("attachs2");
				
				treasureImage1.setOnClickListener(this);
				treasureImage2.setOnClickListener(this);
				
				// When attachs cannot be parsed or is empty, the URL passed on is an empty string.
				downLoadImagePendding(treasureImage1,getTreasureImageUrl(imageUrls1,treauserImgNum1));
				downLoadImagePendding(treasureImage2,getTreasureImageUrl(imageUrls2,treauserImgNum2));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Gives both contents the same line count, chosen by the longer text: both under 10 characters
	 * gives 1 line, 10 to 19 gives 2, and 20 or more gives 3. For example, lengths 12 and 25 give
	 * 3 lines each.
	 */
	private void setContentHeight(TextView content1, TextView content2,String string1, String string2) {
		if(string1 != null && string2 != null){
			int lines = 1;
			if(string1.length() >= 10 ||  string2.length() >= 10){
				lines = 2;
			}
			
			if(string1.length() >= 20 ||  string2.length() >= 20){
				lines = 3;
			}
			
			content1.setLines(lines);
			content2.setLines(lines);
		}
	}
	
	/**
	 * Draws the number large and the two-character suffix small. For "120" the text is "120积分"
	 * with length 5, so characters 0 to 3 get 25dip and characters 3 to 5 get 10dip.
	 */
	private void setScore(TextView score,String scoreStr) {
		String str = scoreStr + "积分";
		SpannableString span = new SpannableString(str);  
		span.setSpan(new AbsoluteSizeSpan(25, true), 0, (str.length()-2), Spanned.SPAN_INCLUSIVE_INCLUSIVE); 
		span.setSpan(new AbsoluteSizeSpan(10, true), (str.length()-2), (str.length()), Spanned.SPAN_INCLUSIVE_INCLUSIVE); 
		
		score.setTextColor(Color.parseColor("#ee774f"));
		score.setText(span);
	}
	
	
	/**
	 * 获得宝贝图片地址
	 * @param attachs
	 * @param treauserImgNum
	 * @return
	 */
	private String getTreasureImageUrl(String attachs, TextView treauserImgNum){
		// Returns the first attachment's addr and shows the total count, so three entries show
		// 共3张. An empty or unreadable array leaves the count text unchanged and returns an empty
		// string.
		String url = "";
		try {
			JSONArray jsonArray = new JSONArray(attachs);
			JSONObject jsonObject = (JSONObject)jsonArray.get(0);
			treauserImgNum.setText("共"+jsonArray.length()+"张");
			url = jsonObject.getString("addr");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return url;
	}
	
	/**
	 * 评论发表
	 */
	private void commentPost(){
		EditText commentContent = (EditText)findViewById(R.id.comment);
		String comment = commentContent.getText().toString().trim();
		// Blank or spaces-only input shows a toast and sends nothing.
		if(comment.length() == 0){
			 Toast.makeText(getApplicationContext(), "请输入评论", Toast.LENGTH_SHORT).show();
		}else{
			// The loading started here ends when the PUBLIC_WHAT reply arrives.
			startLoading();
			try {
				final String url = "/fsb?action=comment_post";
				final String[] names = { "ownertype", "ownerid", "comment"};
	            final String[] values = { OWNER_TYPE, ownerid, comment };
	            new HttpThread(this, mHandler, url, names, values, PUBLIC_WHAT).start();
	        } catch (Exception e) {
	            // If starting the thread throws, an error message is posted to the same handler
	            // instead.
	            mHandler.sendMessage(AppUtil.newMessage("HttpThreadWithUplod_ERR", "系统错误"));
	        }
			// The keyboard is hidden as soon as the request goes out, whatever its result.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(commentContent.getWindowToken(), 0);
		}
	}
	
	/**
	 * 获取宝贝信息
	 */
	private void treasureInfoPost(){
	        // Asks for the treasure by ownerid; the reply goes to initTreasureInfo.
	        final String[] names = {"treasureid"};
	        final String[] values = {ownerid};
	        String path = "/fsb?action=treasure_view";
	        new HttpThread(mContext, mHandler, path, names, values, TREASURE_WHAT).start();
	}
	
	private void commentsByPage(){ 
	        final String[] names = {"sid","updown","ownerid","ownertype"};
	        // Sends the adapter's last sid together with updown, so each page request depends on
	        // what the adapter holds at that moment.
	        final String[] values = {treasureCommentsAdapter.getLastSid(),updown,ownerid,OWNER_TYPE};
	        String path = "/fsb?action=comment_list";
	        new HttpThread(mContext, mHandler, path, names, values, COMMENT_WHAT).start();
	}
	
	
	private class ShowUserClickListenerImpl implements View.OnClickListener{

		/**
		 * Set when the treasure reply is shown, so each avatar keeps its own user id.
		 */
		private String userid = null;
		
		public ShowUserClickListenerImpl(String userid){
			this.userid = userid;
		}
		
		@Override
		public void onClick(View view) {
			Intent intent = new Intent(mContext,UserHomeActivity.class);
			intent.putExtra("data_sid", this.userid);
			startActivity(intent);
		}
		
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.comment_post:
				commentPost();
				break;
			case R.id.treauser_img1:
				toPagerImageActivity(imageUrls1);
				break;
			case R.id.treauser_img2:
				toPagerImageActivity(imageUrls2);
				break;
			case R.id.yeses1_linearlayout:
				// rate must be set before treasureYeses, because the request sends it and
				// the reply reads it.
				rate = "up";
				treasureYeses();
				break;
			case R.id.yeses2_linearlayout:
				rate = "down";
				treasureYeses();
				break;
			default:
				break;
		}
	}


	/**
	 * Opens the image viewer on all images of one side, starting at the first one; position is
	 * passed as the string "0".
	 */
	private void toPagerImageActivity(String imageurls){
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putStringArrayList("imageUrls", this.getImageUrls(imageurls));
		bundle.putString("position", "0");
		intent.putExtras(bundle);
		intent.setClass(this.mContext, PagerImageActivity.class);
		startActivityForResult(intent,1);
	}
	
	/**
	 * Collects every entry's addr in order. If parsing fails partway, the URLs read so far are
	 * still returned, and an unreadable string gives an empty list.
	 */
	private ArrayList<String> getImageUrls(String imageurls) {
		ArrayList<String> urls = new ArrayList<String>();
		String url = "";
		try {
			JSONArray jsonArray = new JSONArray(imageurls);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = (JSONObject)jsonArray.get(i);
				url = jsonObject.getString("addr");
				urls.add(url);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return urls;
	}


	/**
	 * 宝贝投票
	 * 
	 */
	private void treasureYeses(){
		// Sends the side held in rate; rateReturn reads the same field to update the matching
		// count.
		final String[] names = {"treasureid","rate"};
        final String[] values = {ownerid,rate};
        String path = "/fsb?action=treasure_rate";
        new HttpThread(mContext, mHandler, path, names, values, RATE_WHAT).start();
	}
	
}
