/*
 * Composes a reply to the topic given by topicid. Each picked image is stored in uris under a
 * placeholder key, and the same key is appended to the text, so the content marks where each image
 * goes. Publishing hands the content and images to TopicReplyThread, with the user's signature on
 * both paths. On success it sets reply_refresh in MyApp's shared data before closing.
 */
package cn.mirarel.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import cn.mirarel.app.util.AppMsgData;
import cn.mirarel.app.util.AppUtil;
import cn.mirarel.app.util.UserInfo;

import java.util.HashMap;

// 回答话题：文字和图片，图片在文中以<图片N>占位
public class TopicReplyActivity extends BaseActivity implements Handler.Callback {

	private Handler mHandler = new Handler(this);
	private HashMap uris = new HashMap();
	private String topicid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_topic_reply);
		topicid = getIntent().getStringExtra("topicid");
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 2001 && data != null && data.getData() != null) {
			// Keys count from 1: the first image becomes <图片1> and the second <图片2>.
			String key = "<图片" + (uris.size() + 1) + ">";
			uris.put(key, data.getData());
			((EditText) findViewById(R.id.editContent)).append(key);
		}
	}

	public void publish(View view) {
		String content = ((EditText) findViewById(R.id.editContent)).getText().toString().trim();
		// A reply holding only an image still passes, since its placeholder is text.
		if (content.length() == 0) {
			Toast.makeText(getApplicationContext(), "请输入内容", Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			// A failed UserInfo.load, or any other exception in this block, ends in the
			// register-or-login toast.
			String sign = AppUtil.signParameter(UserInfo.load(this));
			startLoading();
			new TopicReplyThread(this, mHandler, getString(R.string.fsb_app_host), "/fsb?action=photo_upload" + sign,
					"/fsb?action=reply_post" + sign, Integer.parseInt(getString(R.string.http_timeout_ms)), topicid,
					content, uris, Integer.parseInt(getString(R.string.image_max_width_or_height))).start();
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "请注册或登录", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean handleMessage(Message m) {
		AppMsgData msg = (AppMsgData) m.obj;
		stopLoading();
		if (TopicReplyThread.HTTP_TAG_OK.equals(msg.getTag())) {
			((MyApp) getApplication()).putData("reply_refresh", "1");
			finish();
		} else {
			Toast.makeText(getApplicationContext(), String.valueOf(msg.getData()), Toast.LENGTH_SHORT).show();
		}
		return true;
	}
}
