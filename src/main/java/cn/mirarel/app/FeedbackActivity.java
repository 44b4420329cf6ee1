/*
 * Feedback screen built on BaseActivity. toFeedBackPost checks the typed text, shows the loading
 * dialog and sends the text to the user_feedback path on an HttpThread. The reply comes back
 * through mHandler to handleMessage. That method closes the dialog and either thanks the user and
 * closes the screen after a short delay, or reports an error.
 */
package cn.mirarel.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import cn.mirarel.app.util.AppMsgData;
import cn.mirarel.app.util.AppUtil;
import cn.mirarel.app.util.HttpThread;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

// 意见反馈
public class FeedbackActivity extends BaseActivity implements Handler.Callback {

	// 主线程消息处理
	private Handler mHandler = new Handler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 显示无标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_feedback);

	}

	@Override
	public boolean handleMessage(Message msg) {
		// Every message is parsed as the feedback reply, whatever its tag. A parse failure returns
		// false.
		boolean flag = true;
		AppMsgData df = (AppMsgData) msg.obj;
		String str = df.getData().toString();

		try {
			// 解析json数据
			JSONObject json = new JSONObject(str);
			String result = json.getString("result");
			if ("ok".equals(result)) {
				stopLoading();
				Toast.makeText(getApplicationContext(), "感谢您宝贵的建议，我们会尽快处理。", Toast.LENGTH_SHORT).show();
				// 延迟一点关闭页面
				final Timer timer = new Timer();
				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						FeedbackActivity.this.finish();
						timer.cancel();
					}
				};
				// The 1500 ms delay lets the thank-you toast appear before finish. The timer
				// cancels itself after its single run.
				timer.schedule(task, 1500);
			} else {
				stopLoading();
				Toast.makeText(getApplicationContext(), "提交出错", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			Log.e("fsbapp", Log.getStackTraceString(new Throwable(e)));
			stopLoading();
			Toast.makeText(getApplicationContext(), "提交出错", Toast.LENGTH_SHORT).show();
			flag = false;
		}
		return flag;
	}

	public void toFeedBackPost(View view) {
		String hostpath;

		EditText editText = (EditText) findViewById(R.id.content);
		String content = editText.getText().toString().trim();
		// Length is checked after trimming. Blank input and text over 250 characters are refused
		// before any dialog or request.
		if (content.length() == 0) {
			Toast.makeText(getApplicationContext(), "请输入内容", Toast.LENGTH_SHORT).show();
			return;
		} else if(content.length() > 250){
			Toast.makeText(getApplicationContext(), "输入内容不能大于250个字符", Toast.LENGTH_SHORT).show();
			return;			
		}

		startLoading();

		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

		try {
			// 设置访问链接
			hostpath = "/fsb?action=user_feedback";
			
	    	// 添加上传文本
	    	String[] uptextname = new String[]{"content"};
	    	String[] uptextvalue = new String[]{content};
			
			// 启动线程调用HTTP请求
			HttpThread http = new HttpThread(this, mHandler, hostpath, uptextname, uptextvalue);
			http.start();

		} catch (Exception e) {
			// This message's data is plain text, so the JSON parse in handleMessage fails and its
			// catch closes the dialog and shows the submit error.
			mHandler.sendMessage(AppUtil.newMessage("HttpThreadWithUplod_ERR", "系统错误"));
		}

	}

}
