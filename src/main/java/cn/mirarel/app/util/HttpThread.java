/*
 * Worker thread that POSTs form fields through AppUtil.httpGetPost and sends the handler a Message
 * tagged with tag and what. Its data is the response body on success or the caught exception on
 * failure. The two Context constructors run init on the caller's thread, reading host and timeout
 * from resources and appending the user's signature to path, and leave tag null. The third
 * constructor takes host and timeout directly and signs nothing.
 */
package cn.mirarel.app.util;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import cn.mirarel.app.R;

public class HttpThread extends Thread {

	private Context context;
	private Handler mHandler;
	private String path;
	String[] names;
	String[] values;

	private UserInfo userInfo = null;
	private String hostname;
	int timeout_ms;

	private int what=0; //限制多次请求，用于区分具体哪次请求。

	private String tag;

	public HttpThread(Context context,Handler handler,String path,
			String[]param_name, String[]param_value){
		this.context=context;
		this.mHandler=handler;
		this.path=path;
		this.names=param_name;
		this.values=param_value;
		init();
	}

	public HttpThread(Context context,Handler handler,String path,
					  String[]param_name, String[]param_value,int what){
		this.context=context;
		this.mHandler=handler;
		this.path=path;
		this.names=param_name;
		this.values=param_value;
		this.what=what;
		init();
	}

	public HttpThread(String tag, Handler handler, String hostname, String path,
			String[]param_name, String[]param_value, int timeout_ms)
	{
		this.tag=tag;
		this.mHandler=handler;
		this.hostname=hostname;
		this.path=path;
		this.timeout_ms=timeout_ms;

        this.names=param_name;
		this.values=param_value;
	}

	/**
	 * Runs inside the constructor, before start; if user info cannot be loaded it shows a toast
	 * and returns before host, timeout and signature are set.
	 */
	private void init(){
		try {
			userInfo = UserInfo.load(context);
		} catch (Exception e) {
			Toast.makeText(this.context, "请注册或登录", Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			hostname = context.getString(R.string.fsb_app_host);
			timeout_ms=Integer.parseInt(context.getString(R.string.http_timeout_ms));

			path+=AppUtil.signParameter(userInfo);
		} catch (Exception e) {
			// Uses the same tag string as the upload threads' HTTP_TAG_ERR.
			mHandler.sendMessage(AppUtil.newMessage("HttpThreadWithUplod_ERR","系统错误"));
		}
	}

	@Override
	public void run() {
		try{
			String result=AppUtil.httpGetPost(hostname, path, names, values, timeout_ms);
			mHandler.sendMessage(AppUtil.newMessage(tag,what,result));
		}catch(Exception e)
		{
			// The exception object itself becomes the data, so the handler tells failure from a
			// String result by type.
			mHandler.sendMessage(AppUtil.newMessage(tag,what,e));
		}
	}
}
