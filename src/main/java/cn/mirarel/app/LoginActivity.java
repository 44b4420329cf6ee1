/*
 * Checks a phone number and password, hashes them, and posts them on a background HttpThread. The
 * reply comes back through mHandler to handleMessage with the tag "login". On an "ok" result the
 * returned user id and key are saved as UserInfo and MainUIActivity is opened; MainUIActivity then
 * finishes this page through MyApp's closed-activity list. Registration, password recovery and
 * WeChat sign-in go through the public click methods that take a View.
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
import cn.mirarel.app.util.HttpThread;
import cn.mirarel.app.util.UserInfo;

import com.tencent.mm.sdk.modelmsg.SendAuth;

import org.json.JSONObject;

// 登录
public class LoginActivity extends BaseActivity implements Handler.Callback {

	/**
	 * The handler is created with this activity as its callback, on the thread that builds the
	 * activity, so HttpThread results are handled on the UI thread.
	 */
	private Handler mHandler = new Handler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		// 注册、找回密码和微信登录都会进入主界面，主界面打开时关闭登录页
		((MyApp) getApplication()).addClosedActivity(this);
		findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doLogin();
			}
		});
	}

	@Override
	public boolean handleMessage(Message m) {
		// Every message carries an AppMsgData. Only the "login" tag is acted on, but every message
		// is reported as consumed.
		AppMsgData msg = (AppMsgData) m.obj;
		if ("login".equals(msg.getTag())) {
			stopLoading();
			Object data = msg.getData();
			// A JSON parse error, or a missing result, userid or userkey field, falls into the
			// catch and shows the generic system-error toast.
			try {
				if (data instanceof String) {
					JSONObject json = new JSONObject((String) data);
					String result = json.getString("result");
					// Any result other than "ok" is shown to the user as the error text,
					// unchanged.
					if ("ok".equals(result)) {
						UserInfo ui = new UserInfo();
						ui.setUserId(json.getString("userid"));
						ui.setUserKey(json.getString("userkey"));
						ui.save(getApplicationContext());
						// MainUIActivity loads the saved UserInfo and then finishes this page
						// through MyApp.closeActivities.
						startActivity(new Intent(this, MainUIActivity.class));
					} else {
						Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
					}
				} else {
					// Data that is not a string response gets the generic error.
					Toast.makeText(getApplicationContext(), "系统错误", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), "系统错误", Toast.LENGTH_SHORT).show();
			}
		}
		return true;
	}

	// 注册
	public void doRegistry(View view) {
		startActivity(new Intent(this, RegistryActivity.class));
	}

	// 忘记密码
	public void doForgot(View view) {
		startActivity(new Intent(this, ForgotActivity.class));
	}

	// 微信登录
	public void doWeixin(View view) {
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		MyApp.wxapi.sendReq(req);
	}

	private void doLogin() {
		String phone = ((EditText) findViewById(R.id.phone)).getText().toString();
		String password = ((EditText) findViewById(R.id.password)).getText().toString();
		if (!AppUtil.isMobileNO(phone)) {
			Toast.makeText(getApplicationContext(), "手机号码不正确", Toast.LENGTH_SHORT).show();
		} else if (password.length() == 0) {
			Toast.makeText(getApplicationContext(), "请输入密码", Toast.LENGTH_SHORT).show();
		} else {
			// The phone and password are joined twice and then hashed. For example, phone
			// 13800000000 with password abc gives "13800000000abc13800000000abc", and its MD5 is
			// sent in place of the raw password.
			String spassword = phone + password + phone + password;
			try {
				spassword = AppUtil.md5(spassword.getBytes());
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), "系统错误", Toast.LENGTH_SHORT).show();
				return;
			}
			// The loading indicator is stopped in handleMessage when the "login" reply arrives.
			startLoading();
			// The POST runs off the UI thread. Host and timeout come from string resources, and a
			// non-numeric timeout string would throw NumberFormatException here.
			new HttpThread("login", mHandler, getString(R.string.fsb_app_host), "/fsb?action=user_login",
					new String[] { "phone", "password" }, new String[] { phone, spassword },
					Integer.parseInt(getString(R.string.http_timeout_ms))).start();
		}
	}

}
