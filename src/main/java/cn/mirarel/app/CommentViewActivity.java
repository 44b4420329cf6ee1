/*
 * Screen that lists the comments on one owner item and lets the user post a new one. ownertype and
 * ownerid come from the Intent and build the comment_list path that CommentInfoScrollView loads.
 * Posting runs an HttpThread tagged comment_post. Its reply and the image bytes from the
 * HttpDownloader both reach handleMessage through mHandler, which dispatches on the message tag.
 */
package cn.mirarel.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import cn.mirarel.app.util.AppMsgData;
import cn.mirarel.app.util.AppUtil;
import cn.mirarel.app.util.HttpThread;
import cn.mirarel.app.util.KeyValuePair;
import cn.mirarel.app.util.UserInfo;

import org.json.JSONObject;

public class CommentViewActivity extends Activity implements Handler.Callback {

	/**
	 * Identify the item whose comments are listed and posted to. Both are read from the Intent in
	 * onCreate.
	 */
	private String ownerid;
	private String ownertype;	
	
	private Handler mHandler;	// 主消息队列
	
	// http下载管理器
	private HttpDownloader downloader;
	
	private LoadingDialog loading = null;
	
	private void back(){
		this.finish();
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		AppMsgData df = (AppMsgData) msg.obj;
		Object object = df.getData();
		try {
			if("comment_post".equals(df.getTag())){
				// The dialog is closed before parsing, so it goes away even if the reply is not
				// valid JSON. A result other than ok is shown to the user as-is.
				stopLoading();
				JSONObject json = new JSONObject(object.toString());
				String result = json.getString("result");
				if("ok".equals(result)){
					// 清除回复内容
					EditText textview = (EditText)findViewById(R.id.editComment);
					textview.setText("");
					// 刷新评论
					reloadComment();
					// 关闭键盘
					InputMethodManager imm = (InputMethodManager)textview.getContext().getSystemService(INPUT_METHOD_SERVICE);
					if(imm.isActive())
						imm.hideSoftInputFromWindow(textview.getApplicationWindowToken(),0);
				}else{
					Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
				}
			}else if("HTTP_DOWNLOAD_TAG".equals(df.getTag())){
				View mainvg = findViewById(R.id.mainVG);
				KeyValuePair kv = ((KeyValuePair) df.getData());
				// Images are matched to the ImageView whose view tag equals the pair's key. If no
				// such view is found, the bytes are dropped.
				ImageView iv = (ImageView) mainvg.findViewWithTag(kv.getKey());
				if(iv != null) {
					byte[] b = (byte[]) kv.getValue();
					Bitmap bp = BitmapFactory.decodeByteArray(b, 0, b.length);
					if(bp != null){
						iv.setImageBitmap(bp);
					}
				}
			}
		} catch (Exception e) {
			Log.e("fsbapp",Log.getStackTraceString(new Throwable(e)));
		}
		return true;
	}
	
	// 刷新评论
	private void reloadComment() {
    	// 主要内容
		CommentInfoScrollView mainScrollView = (CommentInfoScrollView) findViewById(R.id.mainScrollView);
    	// Re-requests the list from the path set in onCreate.
    	mainScrollView.loadFromHttp();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 显示无标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_comment_view);
		
        // 返回按钮
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});		
		
        Intent intent = getIntent();
        ownertype = intent.getStringExtra("ownertype");
        ownerid = intent.getStringExtra("ownerid");
        
        mHandler = new Handler(this);

    	// 主要内容
		CommentInfoScrollView mainScrollView = (CommentInfoScrollView) findViewById(R.id.mainScrollView);
		// The scroll view gets its activity, parent view, path and section layout before any load.
		mainScrollView.setActivity(this);
		mainScrollView.setParentView(findViewById(R.id.mainView));
		mainScrollView.setHttpPath("/fsb?action=comment_list&ownertype="+ownertype+"&ownerid="+ownerid);
		mainScrollView.setSectionResId(R.layout.section_comment);
		
		
        // 读取http连接超时毫秒
        int http_timeout_ms = Integer.parseInt(getString(R.string.http_timeout_ms));
        //初始化http下载器
        downloader = new HttpDownloader(http_timeout_ms);
        //设置
        mainScrollView.setHttpDownloader(downloader);
        
        // The downloader is handed to the scroll view and started before the first loadFromHttp.
        downloader.start();
		
		mainScrollView.loadFromHttp();
	}

	@Override
	protected void onDestroy() {
		// Null only if onCreate threw before creating it, for example on a non-numeric timeout
		// string.
		if(downloader != null) downloader.terminate();
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Each call replaces the field, so stopLoading dismisses only the latest dialog.
	 */
	public void startLoading() {
		loading = new LoadingDialog(this, "正在处理中", R.drawable.loading);
		loading.show();
	}

	public void stopLoading() {
		if (loading != null) {
			loading.dismiss();
			loading = null;
		}
	}
	
	// 发表回复
	public void doComment(View vg){
		// Empty trimmed input and a failing UserInfo.load both stop with a toast before any
		// request is built.
		String userid, userpass;
		
		// 验证有效性
		EditText editText= (EditText)findViewById(R.id.editComment);
		String comment = editText.getText().toString().trim();
		if(comment.length() == 0){
			Toast.makeText(getApplicationContext(), "请输入评论内容", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// 获得用户信息
		UserInfo user;
		try {
			user = UserInfo.load(getApplicationContext());
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "请注册或登录", Toast.LENGTH_SHORT).show();
			return;
		}

		// 获得用户ID,用户KEY
		userid = user.getUserId();
		userpass = user.getUserKey();
		try {
			// 获得主机名称
			String host = getString(R.string.fsb_app_host);
			// 读取http连接超时毫秒
			int http_timeout_ms = Integer.parseInt(getString(R.string.http_timeout_ms));
	
			String random = AppUtil.getGUID();
			// randomkey is the MD5 of userid+random+userpass written twice. With userid u, random
			// r and key k, the hashed string is urkurk. It travels in the query next to userid and
			// random; the user key itself is not part of the request.
			String randomkey = userid + random + userpass;
		   	randomkey = randomkey + userid + random + userpass;
		   	randomkey = AppUtil.md5(randomkey.getBytes());
		    // 设置访问链接
			String	hostpath = "/fsb?action=comment_post&userid="+userid+
			"&random="+random+"&randomkey="+randomkey;
			
			// The dialog is shown before the thread starts. handleMessage closes it when the
			// comment_post reply arrives on mHandler.
			startLoading();
			
			// 启动线程调用HTTP请求
			HttpThread http = new HttpThread(
					"comment_post",
					mHandler,host,hostpath, 
					new String[] {"ownertype", "ownerid","comment"},
					new String[] {this.ownertype, this.ownerid, comment},
					http_timeout_ms);
			http.start();			
			
		}catch (Exception e){
			Toast.makeText(getApplicationContext(), "系统错误", Toast.LENGTH_SHORT).show();
		}

	}
	
}
