/*
 * Shows the signed-in user's profile page and links to the user's sub-pages. onCreateView inflates
 * the layout, wires every row to onClick, hides the info block and asks for
 * "/fsb?action=user_profile" through HttpThread. The reply comes back to handleMessage, which
 * parses the JSON and fills in the views through initHomeInfo and its helpers (sex icon, location
 * row, signature with an expand toggle). The avatar URL is then queued on the base class's image
 * download. onResume loads the profile again on every resume after the first, and onClick starts
 * each sub-activity with request code 1.
 */
package cn.mirarel.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.mirarel.app.util.AppMsgData;
import cn.mirarel.app.util.HttpThread;
import cn.mirarel.app.util.RoundImageView;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class HomeFragment extends BaseFragment implements View.OnClickListener, Handler.Callback {
	private TextView username = null;
	private TextView usersign = null;
	private TextView userLevel = null;
	private RoundImageView profileImg = null;
	private ImageView sex = null;
	private TextView location = null;
	private TextView showScore = null;
	private TextView topics = null;
	private TextView replies = null;
	private TextView focuses = null;
	private TextView focused = null;
	private String score = null;
    private static final int SPREAD_STATE = 2;
    private static final int SHRINK_UP_STATE = 1;
    private static final int USERSIGN_MAX_LINE = 1;
	/**
	 * Static, so the expanded/collapsed state of the signature is shared by all instances. Each new
	 * view starts collapsed, so onCreateView sets it back.
	 */
	private static int mState = SHRINK_UP_STATE;
	private ImageView mImageSpread;
    private ImageView mImageShrinkUp;
    private RelativeLayout mShowMore;
	private View homeView = null;
	private Context mContext = null;
	/**
	 * The handler is built when the fragment object is created, so profile replies are delivered
	 * on that thread's looper.
	 */
	private Handler mHandler=new Handler(this);
	/**
	 * Stays false until the first onResume. onCreateView has already started a load by then, so
	 * only later resumes reload the profile.
	 */
	private boolean isonResume = false;

	@SuppressLint("CutPasteId")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		homeView = inflater.inflate(R.layout.fragment_home, container, false);
		
		homeView.findViewById(R.id.myPhotoAlbumLayout).setOnClickListener(this);
		homeView.findViewById(R.id.profile_img).setOnClickListener(this);
		homeView.findViewById(R.id.myTopic).setOnClickListener(this);
		homeView.findViewById(R.id.myJoinAnswer).setOnClickListener(this);
		homeView.findViewById(R.id.myFocus).setOnClickListener(this);
		homeView.findViewById(R.id.myBeFocus).setOnClickListener(this);
		homeView.findViewById(R.id.myTreasureLayout).setOnClickListener(this);
		homeView.findViewById(R.id.scoreLayout).setOnClickListener(this);
		homeView.findViewById(R.id.myLabelLayout).setOnClickListener(this);
		homeView.findViewById(R.id.topicCollectLayout).setOnClickListener(this);
		homeView.findViewById(R.id.feedbackLayout).setOnClickListener(this);
		homeView.findViewById(R.id.setupLayout).setOnClickListener(this);
		
		username = (TextView) homeView.findViewById(R.id.user_name);
		username.setOnClickListener(this);
		usersign = (TextView) homeView.findViewById(R.id.user_sign);
		userLevel = (TextView) homeView.findViewById(R.id.fs_level);
		
		profileImg = (RoundImageView)homeView.findViewById(R.id.profile_img);
		sex = (ImageView) homeView.findViewById(R.id.sex);
		location = (TextView) homeView.findViewById(R.id.location);
		showScore = (TextView) homeView.findViewById(R.id.showScore);
		topics = (TextView) homeView.findViewById(R.id.topics);
		replies = (TextView) homeView.findViewById(R.id.replies);
		focuses = (TextView) homeView.findViewById(R.id.focuses);
		focused = (TextView) homeView.findViewById(R.id.focused);
		mShowMore = (RelativeLayout) homeView.findViewById(R.id.show_more);
		mImageSpread = (ImageView)homeView.findViewById(R.id.spread);
        mImageShrinkUp = (ImageView)homeView.findViewById(R.id.shrink_up);
	    mShowMore.setOnClickListener(this);
	    mState = SHRINK_UP_STATE;
		mContext = getActivity();
		//// 初始化个人信息控件
		setVisibility(View.GONE);
		//// 加载数据
		loadData();
		//// 下载图像
		this.downLoaderListener(R.drawable.user_head_ico);
		return homeView;
	}

	/**
	 * 设置显示状态
	 * @param visibility 
	 */
	private void setVisibility(int visibility) {
		//// 第一次请求数据时设置控件隐藏 数据加载完成后在显示
		homeView.findViewById(R.id.user_info).setVisibility(visibility);
	}

	/**
	 * 加载数据
	 */
	private void loadData() {
		String [] keys = new String[]{};
		String [] values = new String[]{};
		String httppath = "/fsb?action=user_profile";
		// The profile request sends no parameters, just empty key and value arrays.
		new HttpThread(mContext,mHandler, httppath, keys, values).start();
	}

	@Override
	public boolean handleMessage(Message message) {
		boolean result = false;
		AppMsgData msg = (AppMsgData) message.obj;
		Object res = msg.getData();
		String jsonStr = null;
		JSONObject json = null;
		// Any Exception delivered by HttpThread is reported as a network timeout, whatever caused
		// it.
		if(res instanceof Exception) {
			Toast.makeText(mContext, "网络连接超时，请检查网络", Toast.LENGTH_SHORT).show();
		} else {
			try {
				jsonStr = res.toString();
				json = new JSONObject(jsonStr);
				//// 解析个人信息并赋值到控件
				initHomeInfo(json);
				result = true;
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(mContext, "加载个人信息失败", Toast.LENGTH_SHORT).show();
			}
		}
		// Returns true only when the reply parsed as JSON; an exception payload or malformed JSON
		// returns false.
		return result;
	}

	/**
	 * 解析个人信息并赋值到控件
	 * @param json
	 */
	private void initHomeInfo(JSONObject json) {
		try {
			String result = json.getString("result");
			if("ok".equals(result)){
				// The block is shown before the fields are read, so if a later key is missing, the
				// fields already filled in stay on screen and the error toast appears.
				setVisibility(View.VISIBLE);
				username.setText(json.getString("username"));
				// Only the value 1 selects the male icon; 0, 2 or any other number selects the
				// female one.
				setSex(json.getInt("sex"));
				usersign.setText(getUserSign(json.getString("usersign")));
				userLevel.setText("封神级别:" + json.getString("userlevel"));
				setLocation(json.getString("location"));
				
				// Kept so that tapping the score row can pass it on to ScoreActivity. It stays
				// null until a profile has loaded.
				score = json.getString("score");
				showScore.setText(score);
				
				topics.setText(json.getString("topics"));
				replies.setText(json.getString("replies"));
				focuses.setText(json.getString("focuses"));
				focused.setText(json.getString("focused"));
				// The avatar view and URL are handed to the base class's pending-download helper,
				// which replaces the default head icon registered in onCreateView.
				this.downLoadImagePendding(this.profileImg,json.getString("userimage"));
				
			}else{
				Toast.makeText(mContext, "加载失败", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(mContext, "加载个人信息出错", Toast.LENGTH_SHORT).show();
		}
	}

	
	private void setLocation(String text) {
		// An empty location hides the whole location row; a later non-empty one shows it again.
		if(text == null || "".equals(text)){
			homeView.findViewById(R.id.location_relativeLayout).setVisibility(View.GONE);
		}else{	
			homeView.findViewById(R.id.location_relativeLayout).setVisibility(View.VISIBLE);
			location.setText(text);
		}
		
	}

	private void setSex(int sexValue) {
		if(sexValue==1){
			sex.setImageResource(R.drawable.e1_ico_man);
		}else{
			sex.setImageResource(R.drawable.e1_ico_women);
		}
	}

	private String getUserSign(String usersign) {
		// An empty or missing signature gets placeholder text and no expand toggle. Up to 15
		// characters also hides the toggle, while longer text shows it.
		if(usersign==null || "".equals(usersign)){
			mShowMore.setVisibility(View.GONE);
			usersign = "他很懒,什么都没留下。";
		}else if(usersign.length()<=15){
			mShowMore.setVisibility(View.GONE);
		}else{
			mShowMore.setVisibility(View.VISIBLE);
		}
		return usersign;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// The first resume only sets the flag, which avoids a second request right after
		// onCreateView's load.
		if(isonResume)
			//// 加载数据
			loadData();
		isonResume = true;
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.setupLayout:
				startHomeActivity(SetupActivity.class,null);
				break;
			case R.id.feedbackLayout:
				startHomeActivity(FeedbackActivity.class,null);
				break;
			case R.id.myLabelLayout:
				startHomeActivity(MyTypeActivity.class,null);
				break;	
			case R.id.topicCollectLayout:
				startHomeActivity(MyCollectActivity.class,null);
				break;	
			case R.id.scoreLayout:
				// Passes the last loaded score string under the key "score", or null if the
				// profile has not loaded yet.
				Bundle bundle = new Bundle();
				bundle.putString("score", score);
				startHomeActivity(ScoreActivity.class,bundle);
				break;	
			case R.id.myTreasureLayout:
				startHomeActivity(MyTreasureActivity.class,null);
				break;	
			case R.id.myPhotoAlbumLayout:
				startHomeActivity(MyPhotoAlbumActivity.class,null);
				break;	
			case R.id.myBeFocus:
				startHomeActivity(MyBeFocusActivity.class,null);
				break;	
			case R.id.myFocus:
				startHomeActivity(MyFocusActivity.class,null);
				break;	
			case R.id.myJoinAnswer:
				startHomeActivity(MyJoinAnswerActivity.class,null);
				break;
			case R.id.myTopic:
				startHomeActivity(MyTopicActivity.class,null);
				break;
			case R.id.show_more:
				// Collapses to one line and shows the expand arrow when the signature is spread
				// out. Otherwise it removes the line limit and shows the collapse arrow. mState
				// records which arrow is showing.
				if(mState ==SPREAD_STATE){
					usersign.setMaxLines(USERSIGN_MAX_LINE);
					usersign.requestLayout();
					mImageShrinkUp.setVisibility(View.GONE);
					mImageSpread.setVisibility(View.VISIBLE);
					mState = SHRINK_UP_STATE;
				}else if(mState ==SHRINK_UP_STATE){
					usersign.setMaxLines(Integer.MAX_VALUE);
					usersign.requestLayout();
					mImageShrinkUp.setVisibility(View.VISIBLE);
					mImageSpread.setVisibility(View.GONE);
					mState = SPREAD_STATE;
				}
				break;
			case R.id.profile_img:
				startHomeActivity(ProfileActivity.class,null);
				break;
			case R.id.user_name:
				startHomeActivity(ProfileActivity.class,null);
				break;
		}
	}
	
	/**
	 * 启动activity
	 * @param myClass
	 * @param bundle
	 */
	private void startHomeActivity(Class<?> myClass,Bundle bundle) {
		Intent intent = new Intent(getContext(), myClass);
		if(bundle!=null){
			intent.putExtras(bundle);
		}
		// Every sub-activity is started with request code 1, so a result cannot tell which one
		// returned.
		startActivityForResult(intent, 1);
	}
	
}
