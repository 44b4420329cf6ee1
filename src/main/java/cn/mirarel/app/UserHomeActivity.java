/*
 * Shows another user's profile page: onCreate binds the views, reads the user id from the
 * "data_sid" extra, hides the info block and requests the profile through HttpThread. Both network
 * requests pass the Handler built on this activity along with a request code. handleMessage parses
 * the reply as JSON and routes it by msg.what to initHomeInfo or focusResult. The follow button
 * posts to the focus action with the same parameters whichever way it toggles, and isfocus alone
 * decides the new label and toast after an "ok" reply. Other taps open per-user list activities
 * with the owner id and the shown user name.
 */
package cn.mirarel.app;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.mirarel.app.adapter.ChooseTypeAdapter;
import cn.mirarel.app.util.AppMsgData;
import cn.mirarel.app.util.HttpThread;
import cn.mirarel.app.util.MyGridView;
import cn.mirarel.app.util.RoundImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户主页
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class UserHomeActivity extends BaseActivity implements Handler.Callback,
		View.OnClickListener {

	/** 展开文本 */
	private static final int SPREAD_STATE = 2;

	/** 收缩文本 */
	private static final int SHRINK_UP_STATE = 1;

	/**
	 * Starts collapsed; the show_more handler flips it between the two states together with the
	 * arrow icons and the signature's line limit.
	 */
	private int mState = SHRINK_UP_STATE;

	/**
	 * Row holding the expand and collapse arrows; getUserSign hides it when the signature is empty
	 * or no longer than 15 characters.
	 */
	private RelativeLayout mShowMore;

	private ImageView mImageSpread;

	private ImageView mImageShrinkUp;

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

	private TextView focusBtn = null;

	private Context mContext = this;

	private static final int USERSIGN_MAX_LINE = 1; // 文本折叠的时候显示的行数

	private static final int LOAD_DATA = 1001;

	private static final int FOCUSED_USER = 2001;

	/**
	 * Built with this activity as its callback, so messages sent to it are handled by
	 * handleMessage.
	 */
	private Handler mHandler = new Handler(this);

	/**
	 * Stays null when the starting intent has no extras, and is then sent as it is in every
	 * request and Bundle.
	 */
	private String ownerid = null;

	/**
	 * Set from the profile reply and flipped after each successful follow request; it picks the
	 * button label and the toast.
	 */
	private boolean isfocus = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_user_home);
		username = (TextView) findViewById(R.id.user_name);
		usersign = (TextView) findViewById(R.id.user_sign);
		userLevel = (TextView) findViewById(R.id.fs_level);
		profileImg = (RoundImageView) findViewById(R.id.profile_img);
		sex = (ImageView) findViewById(R.id.sex);
		location = (TextView) findViewById(R.id.location);
		showScore = (TextView) findViewById(R.id.showScore);
		topics = (TextView) findViewById(R.id.topics);
		replies = (TextView) findViewById(R.id.replies);
		focuses = (TextView) findViewById(R.id.focuses);
		focused = (TextView) findViewById(R.id.focused);
		focusBtn = (TextView) findViewById(R.id.focus_btn);
		focusBtn.setOnClickListener(this);
		mShowMore = (RelativeLayout) findViewById(R.id.show_more);
		mImageSpread = (ImageView) findViewById(R.id.spread);
		mImageShrinkUp = (ImageView) findViewById(R.id.shrink_up);
		mShowMore.setOnClickListener(this);
		findViewById(R.id.myPhotoAlbumLayout).setOnClickListener(this);
		findViewById(R.id.myTopic).setOnClickListener(this);
		findViewById(R.id.myJoinAnswer).setOnClickListener(this);
		findViewById(R.id.myFocus).setOnClickListener(this);
		findViewById(R.id.myBeFocus).setOnClickListener(this);
		findViewById(R.id.myTreasureLayout).setOnClickListener(this);
		findViewById(R.id.topicCollectLayout).setOnClickListener(this);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			ownerid = extras.getString("data_sid");
		}
		// The info block stays hidden until initHomeInfo gets a profile whose "result" is "ok";
		// any other reply leaves it hidden.
		setVisibility(View.GONE);
		loadData();
		downLoaderListener(R.drawable.user_head_ico);
	}

	private void setVisibility(int iVisibility) {
		findViewById(R.id.user_info).setVisibility(iVisibility);
	}

	/**
	 * Sends the profile owner's id as "userid2" to the user_profile action; the reply is routed by
	 * handleMessage under LOAD_DATA.
	 */
	private void loadData() {
		String[] names = { "userid2" };
		String[] values = { ownerid };
		String URL = "/fsb?action=user_profile";
		new HttpThread(mContext, mHandler, URL, names, values, LOAD_DATA)
				.start();

	}

	/**
	 * Returns true only when the reply object was read, parsed as JSON and dispatched without an
	 * exception. A wrong obj type, a null payload or invalid JSON shows the "加载出错" toast and
	 * returns false. initHomeInfo catches its own errors, so those do not reach this catch.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		boolean flag = false;
		AppMsgData data = (AppMsgData) msg.obj;
		try {
			String str = data.getData().toString();
			JSONObject json = new JSONObject(str);
			switch (msg.what) {
			case LOAD_DATA:
				initHomeInfo(json);
				break;
			case FOCUSED_USER:
				focusResult(json.getString("result"));
				break;
			default:
				break;
			}
			flag = true;
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "加载出错", Toast.LENGTH_SHORT).show();
		}
		return flag;
	}

	/**
	 * Any result other than "ok" shows the error toast and leaves isfocus and the button
	 * unchanged; on "ok" the label and flag flip to the opposite of what isfocus held.
	 */
	private void focusResult(String result) {
		if (!"ok".equals(result)) {
			Toast.makeText(this, "系统异常", Toast.LENGTH_SHORT).show();
			return;
		}
		if (isfocus) {
			focusBtn.setText("关注");
			Toast.makeText(this, "取消关注", Toast.LENGTH_SHORT).show();
			isfocus = false;
		} else {
			focusBtn.setText("已关注");
			Toast.makeText(this, "关注成功", Toast.LENGTH_SHORT).show();
			isfocus = true;
		}
	}

	/**
	 * Fills the page only when "result" is "ok". The block is made visible before the fields are
	 * read, so a missing key throws part way, keeps the fields already set and shows the
	 * load-error toast.
	 */
	private void initHomeInfo(JSONObject json) {
		try {
			String result = json.getString("result");
			if ("ok".equals(result)) {
				setVisibility(View.VISIBLE);
				username.setText(json.getString("username"));
				setSex(json.getInt("sex"));
				usersign.setText(getUserSign(json.getString("usersign")));
				userLevel.setText("封神级别:" + json.getString("userlevel"));
				setLocation(json.getString("location"));
				showScore.setText(json.getString("score"));
				topics.setText(json.getString("topics"));
				replies.setText(json.getString("replies"));
				focuses.setText(json.getString("focuses"));
				focused.setText(json.getString("focused"));
				downLoadImagePendding(profileImg,
						json.getString("userimage"));
				// Only the presence of the "focus" key counts, not its value; without it the
				// button keeps its current text and isfocus stays as it was.
				if (json.has("focus")) {
					focusBtn.setText("已关注");
					isfocus = true;
				}
				setUserTypes(json.getJSONArray("types"));
				((ScrollView) findViewById(R.id.user_info_scrollView))
						.smoothScrollTo(0, 20);
			} else {
				Toast.makeText(this, "加载出错", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "加载出错", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * A null or empty location hides the whole location row instead of showing blank text.
	 */
	private void setLocation(String str) {
		if (str != null && !"".equals(str)) {
			location.setText(str);
		} else {
			findViewById(R.id.location_relativeLayout).setVisibility(View.GONE);
		}
	}

	/**
	 * Copies each array element into a list for the grid's ChooseTypeAdapter. If any element is
	 * not a JSON object, the exception is caught before setAdapter, so the grid gets no adapter at
	 * all.
	 */
	private void setUserTypes(JSONArray jsonArray) {
		MyGridView gridView = (MyGridView) findViewById(R.id.user_grid_view);
		ChooseTypeAdapter myTypeAdapter = new ChooseTypeAdapter(this);
		List<JSONObject> adapters = new ArrayList<JSONObject>();
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				adapters.add(jsonObject);
			}
			gridView.setAdapter(myTypeAdapter);
			// setAdapters only swaps the list reference, so notifyDataSetChanged is needed for the
			// grid to pick up the rows.
			myTypeAdapter.setAdapters(adapters);
			myTypeAdapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the text to show and sets the expand row's visibility as a side effect. Null or
	 * empty gives a placeholder and hides the row. A signature of at most 15 characters (for
	 * example 10) also hides it, while one of 16 or more keeps it.
	 */
	private String getUserSign(String str) {
		if (str == null || "".equals(str)) {
			mShowMore.setVisibility(View.GONE);
			str = "他很懒,什么都没留下。";
		} else {
			if (str.length() <= 15) {
				mShowMore.setVisibility(View.GONE);
			}
		}
		return str;
	}

	/**
	 * Only 1 picks the male icon; every other value, including 0 or an unknown code, picks the
	 * female one.
	 */
	private void setSex(int sexValue) {
		if (sexValue == 1) {
			sex.setImageResource(R.drawable.e1_ico_man);
		} else {
			sex.setImageResource(R.drawable.e1_ico_women);
		}
	}

	@Override
	public void onClick(View v) {
		// Builds the same Bundle for every click, even for show_more and the follow button, which
		// do not use it. username is read from the view, so before the profile loads it carries
		// whatever text the view already holds.
		int id = v.getId();
		Bundle bundle = new Bundle();
		bundle.putString("ownerid", ownerid);
		bundle.putString("username", username.getText().toString());
		switch (id) {
		case R.id.show_more:
			// The line limit swings between USERSIGN_MAX_LINE and Integer.MAX_VALUE, and
			// requestLayout asks for a re-measure at the new limit.
			if (mState == SPREAD_STATE) {
				// 当前是展开状态,改为收缩
				usersign.setMaxLines(USERSIGN_MAX_LINE);
				usersign.requestLayout();
				mImageShrinkUp.setVisibility(View.GONE);
				mImageSpread.setVisibility(View.VISIBLE);
				mState = SHRINK_UP_STATE;
			} else if (mState == SHRINK_UP_STATE) {
				// 当前是收缩状态,改为展开
				usersign.setMaxLines(Integer.MAX_VALUE);
				usersign.requestLayout();
				mImageShrinkUp.setVisibility(View.VISIBLE);
				mImageSpread.setVisibility(View.GONE);
				mState = SPREAD_STATE;
			}
			break;
		case R.id.myTopic:
			startHomeActivity(MyTopicActivity.class, bundle);
			break;
		case R.id.myJoinAnswer:
			startHomeActivity(MyJoinAnswerActivity.class, bundle);
			break;
		case R.id.myFocus:
			startHomeActivity(MyFocusActivity.class, bundle);
			break;
		case R.id.myBeFocus:
			startHomeActivity(MyBeFocusActivity.class, bundle);
			break;
		case R.id.focus_btn:
			userFocus();
			break;
		case R.id.myPhotoAlbumLayout:
			startHomeActivity(MyPhotoAlbumActivity.class, bundle);
			break;
		case R.id.myTreasureLayout:
			startHomeActivity(MyTreasureActivity.class, bundle);
			break;
		case R.id.topicCollectLayout:
			startHomeActivity(MyCollectActivity.class, bundle);
			break;
		default:
			break;
		}
	}

	/**
	 * Every list screen is started with request code 1 and the shared Bundle as extras.
	 */
	private void startHomeActivity(Class<?> myClass, Bundle bundle) {
		Intent intent = new Intent(this, myClass);
		intent.putExtras(bundle);
		startActivityForResult(intent, 1);
	}

	/**
	 * Posts the owner id to the user_focus action for both follow and unfollow; focusResult
	 * decides the new state from isfocus, not from the reply.
	 */
	private void userFocus() {
		String[] names = { "userid2" };
		String[] values = { ownerid };
		String URL = "/fsb?action=user_focus";
		new HttpThread(mContext, mHandler, URL, names, values, FOCUSED_USER)
				.start();
	}

}
