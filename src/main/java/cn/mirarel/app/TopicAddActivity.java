/*
 * Collects a category, title, content and picked images, then hands them to HttpThreadWithUplod.
 * The user's signature is appended to both the photo upload path and the topic post path. Picked
 * images arrive through onActivityResult with request code 2001 and are stored in uris. The
 * thread's result returns through mHandler: the HTTP_TAG_OK tag closes the page, and anything else
 * is shown as a toast.
 */
package cn.mirarel.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.mirarel.app.util.AppMsgData;
import cn.mirarel.app.util.AppUtil;
import cn.mirarel.app.util.UserInfo;
import cn.mirarel.app.util.HttpThreadWithUplod;

import java.util.HashMap;

// 发表话题：分类、标题、内容和图片
public class TopicAddActivity extends BaseActivity implements Handler.Callback {

	private Handler mHandler = new Handler(this);
	/**
	 * This is a raw map from a picN key to a picked content Uri.
	 */
	private HashMap uris = new HashMap();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_topic_add);
		((Spinner) findViewById(R.id.type)).setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_dropdown_item, AppUtil.Topic_Name));
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 2001 && data != null && data.getData() != null) {
			// Keys grow with the count, so the third picked image is stored as pic2.
			uris.put("pic" + uris.size(), data.getData());
			((TextView) findViewById(R.id.pics)).setText("已选" + uris.size() + "张图片");
		}
	}

	public void publish(View view) {
		String title = ((EditText) findViewById(R.id.editTitle)).getText().toString().trim();
		String content = ((EditText) findViewById(R.id.editContent)).getText().toString().trim();
		// The spinner position indexes Topic_Id, which must line up with the Topic_Name entries
		// shown in the adapter.
		String typeid = AppUtil.Topic_Id[((Spinner) findViewById(R.id.type)).getSelectedItemPosition()];
		// Only the title is required; the content may be empty.
		if (title.length() == 0) {
			Toast.makeText(getApplicationContext(), "请输入标题", Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			// A failed UserInfo.load, or any other exception in this block, ends in the
			// register-or-login toast.
			String sign = AppUtil.signParameter(UserInfo.load(this));
			startLoading();
			// The maximum image side and the small-image ratio are read from resources and passed
			// to the thread.
			new HttpThreadWithUplod(this, mHandler, getString(R.string.fsb_app_host), "/fsb?action=photo_upload" + sign,
					"/fsb?action=topic_post" + sign, Integer.parseInt(getString(R.string.http_timeout_ms)),
					new String[] { "typeid", "title", "content" }, new String[] { typeid, title, content }, uris,
					Integer.parseInt(getString(R.string.image_max_width_or_height)),
					Double.parseDouble(getString(R.string.image_small_width_vs_height))).start();
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "请注册或登录", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean handleMessage(Message m) {
		AppMsgData msg = (AppMsgData) m.obj;
		// Loading stops for every message, whatever its tag.
		stopLoading();
		if (HttpThreadWithUplod.HTTP_TAG_OK.equals(msg.getTag())) {
			finish();
		} else {
			Toast.makeText(getApplicationContext(), String.valueOf(msg.getData()), Toast.LENGTH_SHORT).show();
		}
		return true;
	}
}
