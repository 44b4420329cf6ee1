/*
 * Completes a WeChat login: the incoming intent goes to the SDK, and its auth response carries a
 * code that is exchanged over HTTP for an access token and openid, which are then used to fetch
 * the user's profile. Both requests run on HttpThread and report back through mHandler, and
 * handleMessage dispatches on the tag passed to each thread. The last step closes this activity
 * and opens RegistryActivity with the nickname; an exception while handling a reply also closes
 * it.
 */
package cn.mirarel.app.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.mirarel.app.MyApp;
import cn.mirarel.app.R;
import cn.mirarel.app.RegistryActivity;
import cn.mirarel.app.util.AppMsgData;
import cn.mirarel.app.util.HttpThread;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler, Handler.Callback {

    private Handler mHandler;

    @Override
    public boolean handleMessage(Message message) {
    	// The tag equals the first HttpThread constructor argument, so a getToken reply leads to
    	// the getUserInfo request.
    	AppMsgData msg = (AppMsgData)message.obj;
    	try {
    		if ("getToken".equals(msg.getTag())) {
    			Object data = msg.getData();
    			JSONObject json = new JSONObject(data.toString());
    			String token = json.optString("access_token");
    			String userOpenId = json.optString("openid");
    			// optString gives an empty string for a missing key, so the length checks are what
    			// keep the second request from starting.
    			if (token != null && userOpenId != null && token.length() > 0 && userOpenId.length() > 0) {
    				getUserInfo(token, userOpenId);
    			}
    		} else if ("getUserInfo".equals(msg.getTag())) {
    			Object data = msg.getData();
    			JSONObject json = new JSONObject(data.toString());
    			finish();
    			Intent intent = new Intent(getApplicationContext(), RegistryActivity.class);
    			intent.putExtra("thirdName", json.optString("nickname"));
    			startActivity(intent);
    		}
    		
    	} catch (Exception e) {
    		Log.d("fsbapp", Log.getStackTraceString(new Throwable(e)));
    		finish();
    	}
        return true;
    }

    
    private void handleIntent(Intent intent) {
        // The SDK calls back onReq or onResp on this activity.
        MyApp.wxapi.handleIntent(intent, this);
    }
    

    // 微信发送请求到第三方应用时，会回调到该方法
    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    // 第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
    @Override
    public void onResp(BaseResp resp) {
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            // Only a successful response is cast to SendAuth.Resp; any other error code closes the
            // activity.
            String code = ((SendAuth.Resp) resp).code;
            getToken(code);
        } else {
            finish();
        }
    }
    
    private void getToken(String code) {
    	String url = getString(R.string.wx_api_host);
    	String uri = "/sns/oauth2/access_token?appid=YOUR_WX_APP_ID&secret=YOUR_WX_APP_SECRET&code=" + code + "&grant_type=authorization_code";
    	HttpThread http = new HttpThread("getToken", mHandler, url, uri, null, null, Integer.parseInt(getString(R.string.http_timeout_ms)));
    	http.start();
    }
    
    private void getUserInfo(String token, String userOpenId) {
    	String url = getString(R.string.wx_api_host);
    	String uri = "/sns/userinfo?access_token=" + token + "&openid=" + userOpenId;
    	HttpThread http = new HttpThread("getUserInfo", mHandler, url, uri, null, null, Integer.parseInt(getString(R.string.http_timeout_ms)));
    	http.start();
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Created before handleIntent, because the onResp callback it may trigger starts a request
        // that posts its result to this handler.
        mHandler = new Handler(this);
        handleIntent(getIntent());
	}

	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls return the new one.
        setIntent(intent);
        handleIntent(intent);
    }
}
