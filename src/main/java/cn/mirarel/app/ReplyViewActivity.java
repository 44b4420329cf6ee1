/*
 * Shows one reply to a topic and lets the logged-in user like it, favorite it, open its comments
 * or open its author's page. onCreate starts two HttpThread requests, one for the reply and one
 * for the author's profile, and then a background HttpDownloader. Each HTTP reply and each image
 * download comes back as a Message to handleMessage on this activity's Handler, which picks a
 * branch by the AppMsgData tag. The reply JSON is drawn by processHttpData, which splits the
 * content into alternating text and image views and queues one download per image.
 */
package cn.mirarel.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import cn.mirarel.app.util.AppMsgData;
import cn.mirarel.app.util.AppUtil;
import cn.mirarel.app.util.HttpThread;
import cn.mirarel.app.util.KeyValuePair;
import cn.mirarel.app.util.UserInfo;

import org.json.JSONObject;

public class ReplyViewActivity extends Activity implements Handler.Callback {
	private Handler mHandler;
	private String replyid;
	private String messageid;
	private String userid;
	/**
	 * Shared counter that gives each queued download a unique tag suffix, for both the avatar and
	 * the inline images.
	 */
	private int imageTagStart = 0;
	private HttpDownloader downloader;
	/**
	 * Set by processHttpData and flipped after each ok favorite or like reply; they choose the
	 * icons shown, and reply_rated also sets which way the like count moves.
	 */
	private boolean reply_fav = false;
	private boolean reply_rated = false;
	
	@Override
	public boolean handleMessage(Message m) {
		AppMsgData d = (AppMsgData)m.obj;
		
		TextView tvrate = (TextView)findViewById(R.id.reply_rate);
		int rates = 0;
		try{
			// The like count is read back from the view rather than kept in a field; while the
			// view is still blank from setViewEmpty, the parse fails and rates stays 0.
			rates = Integer.parseInt(tvrate.getText().toString());
		}catch(Exception x){}
	
		JSONObject json;
		String result;
		Object data = d.getData();
		try {
			// Branches are keyed by the tag given to HttpThread or to the downloader; each JSON
			// branch expects result to be ok on success and otherwise to hold a message, which two
			// of the branches show as a toast.
			if("refresh_ok".equals(d.getTag()))
			{
				stopLoading();
				// 将返回的字符串转换为json对象
				json = new JSONObject(data.toString());
				
				result = json.getString("result");
				
				if(result.equals("ok"))
				{
					processHttpData(json);
				}
				else //出错信息
				{
					Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
				}
			}
			else if("HTTP_DOWNLOAD_TAG".equals(d.getTag())){
				KeyValuePair p = (KeyValuePair)d.getData();
				String tag = p.getKey().toString();
				// Avatar download queued by processHttpData; there is a single avatar view, so the
				// number after the prefix is not used here.
				if(tag.indexOf("imageview1_") ==0){
					ImageView image = (ImageView) findViewById(R.id.topic_reply_image);
					if(image!=null){
						byte[] bs = (byte[])p.getValue();
						Bitmap bmp = BitmapFactory.decodeByteArray(bs, 0,bs.length);
						if(bmp!=null)
							image.setImageBitmap(bmp);
					}
				}
				if(tag.indexOf("imageview2_") ==0){
					View mainvg = findViewById(R.id.mainVG);
					// Inline images are found by the full tag set on them at creation, so several
					// downloads can be pending at once; bytes that do not decode give a null
					// bitmap and leave the view empty.
					ImageView image = (ImageView) mainvg.findViewWithTag(p.getKey());
					if(image!=null){
						byte[] bs = (byte[])p.getValue();
						Bitmap bmp = BitmapFactory.decodeByteArray(bs, 0,bs.length);
						if(bmp!=null)
							image.setImageBitmap(bmp);
					}
				}
			}
			else if("rateUpOrDown".equals(d.getTag()))
			{
				stopLoading();
				// 将返回的字符串转换为json对象
				json = new JSONObject(data.toString());
				
				result = json.getString("result");
				
				if(result.equals("ok"))
				{
					// The shown count moves by one according to the state before the flip, then
					// the flag is flipped, so the icon and color below show the new state.
					if(reply_rated){
						rates--;
					}else{
						rates++;
					}
					tvrate.setText(rates+"");
					((MyApp)this.getApplication()).putData("reply_refresh", "1");
					ImageView fav = (ImageView)findViewById(R.id.user_rated);
					reply_rated = !reply_rated;
					if(reply_rated){
						fav.setImageResource(R.drawable.icon_click_like);
						((TextView)findViewById(R.id.reply_rate)).setTextColor(Color.parseColor("#64dd17"));
					}else{
						fav.setImageResource(R.drawable.icon_click_like_normal);
						((TextView)findViewById(R.id.reply_rate)).setTextColor(Color.parseColor("#999999"));
					}
				}
				else //出错信息
				{
					Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
				}
			}
			else if("user_fav_reply_add".equals(d.getTag()))
			{
				stopLoading();
				// 将返回的字符串转换为json对象
				json = new JSONObject(data.toString());
				
				result = json.getString("result");
				
				if(result.equals("ok"))
				{
					ImageView fav = (ImageView)findViewById(R.id.reply_favorite);
					reply_fav = !reply_fav;
					if(reply_fav){
						fav.setImageResource(R.drawable.faved);
					}else{
						fav.setImageResource(R.drawable.reply_fav);
					}
				}
			}
			else if("user_profile".equals(d.getTag()))
			{
				stopLoading();
				// 将返回的字符串转换为json对象
				json = new JSONObject(data.toString());
				
				result = json.getString("result");
				
				if(result.equals("ok"))
				{
					((TextView)findViewById(R.id.reply_user_ext3)).setText("参与回答：" + json.optString("replies") + "  被关注："+ json.optString("focused"));
				}
			}
			
		} catch (Exception e) {
			// Any parse or cast failure in any branch is only logged, and the message is still
			// reported as handled.
			Log.e("fsbapp",Log.getStackTraceString(new Throwable(e)));
		}
		return true;
	}
	
	/**
	 * Fills the header views from the reply JSON and appends content views to mainVG. It needs
	 * downloader to exist; this holds because Handler messages run on the main thread only after
	 * onCreate has returned. getString throws on any missing key, which stops the rest of the
	 * drawing.
	 */
	private void processHttpData(JSONObject json) throws Exception{
		((TextView)findViewById(R.id.topic_title)).setText(json.getString("topic_title"));
		((TextView)findViewById(R.id.reply_username)).setText(json.getString("reply_username"));
		((TextView)findViewById(R.id.reply_usersign)).setText(json.getString("reply_usersign"));
		((TextView)findViewById(R.id.reply_rate)).setText(json.getString("reply_rate"));
		((TextView)findViewById(R.id.userid)).setText(json.getString("userid"));
		ImageView fav = (ImageView)findViewById(R.id.reply_favorite);
		// Only the presence of user_favorite or user_rated counts; their values are ignored.
		if(json.has("user_favorite")){
			reply_fav = true;
			fav.setImageResource(R.drawable.faved);
		}else{
			reply_fav = false;
			fav.setImageResource(R.drawable.reply_fav);
		}
		fav = (ImageView)findViewById(R.id.user_rated);
		if(json.has("user_rated")){
			reply_rated = true;
			fav.setImageResource(R.drawable.icon_click_like);
			((TextView)findViewById(R.id.reply_rate)).setTextColor(Color.parseColor("#64dd17"));
		}else{
			reply_rated = false;
			fav.setImageResource(R.drawable.icon_click_like_normal);
			((TextView)findViewById(R.id.reply_rate)).setTextColor(Color.parseColor("#999999"));
		}
		TextView txt = (TextView)findViewById(R.id.reply_userlevel);
		txt.setText(json.getString("userlevel"));
		// usercolor is a hex color without the leading #, used for both the 2 px border and the
		// level text.
		int clr = Color.parseColor("#"+json.getString("usercolor"));
		GradientDrawable drawable = new GradientDrawable();    
	    drawable.setShape(GradientDrawable.RECTANGLE);    
	    drawable.setStroke(2,clr);
	    txt.setBackgroundDrawable(drawable);
	    txt.setTextColor(clr);
	    ImageView image = (ImageView)findViewById(R.id.reply_usersex);
	    int sex = json.optInt("usersex",0);
	    // A usersex of 0, or a missing one, hides the icon; any value other than 0, 1 or 2 leaves
	    // the view visible with the image from its layout.
	    if(sex==0){
	    	image.setVisibility(View.GONE);
	    }else if(sex==1){
	    	image.setImageResource(R.drawable.topic_male);
	    }else if(sex==2){
	    	image.setImageResource(R.drawable.topic_female);
	    }
	    TextView cmm = (TextView)findViewById(R.id.comments);
	    // Appends the count to the label text already in the view, so a label Comments with
	    // comments 5 becomes Comments(5).
	    cmm.setText(cmm.getText()+"("+json.getString("comments")+")");
	    
	    
	    String host=getString(R.string.fsb_app_host);
	    Context ctx = getApplicationContext();
	    
	    String url = json.getString("reply_userimage");
		// An empty reply_userimage skips the avatar download; otherwise the path is joined to the
		// app host.
		if(url.length()>0){
			String tag;
			imageTagStart++;
			tag = "imageview1_" + imageTagStart;
			url = host + "/"+ url;
			downloader.putDownloadPendding(tag,mHandler,url);
		}
		
		String content = json.getString("content");
		LinearLayout mainvg = (LinearLayout)findViewById(R.id.mainVG);
		int p1,p2;
		int PADDING = AppUtil.dp2px(ctx,10);
		LayoutParams params1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		LayoutParams params2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params2.gravity = Gravity.CENTER;
		String tag;
		// 将内容按 `image-xxx.jpg` 标记拆分为文字和图片
		p1 = content.indexOf("`image-");
		p2 = content.indexOf(".jpg`");
		// p2 is searched from the start of the remaining content, so if a .jpg` comes before the
		// first `image-, the loop stops and the rest is shown as one text view.
		while(p1>=0 && p2>p1){
			// A marker at the very start gives an empty text view before the image.
			String part = content.substring(0, p1);
			TextView txt1 = new TextView(ctx);
			txt1.setTextSize(18);
			txt1.setText(part);
			txt1.setTextColor(Color.rgb(0x33, 0x33, 0x33));
			txt1.setLayoutParams(params1);
			txt1.setPadding(PADDING, PADDING, PADDING, 0);
			mainvg.addView(txt1);
			part = content.substring(p1+7,p2+4);
			// Removes every occurrence of _small from the path before it is downloaded.
			part = part.replaceAll("_small", "");
			ImageView image1 = new ImageView(ctx);
			imageTagStart++;
			tag = "imageview2_" + imageTagStart;
			image1.setTag(tag);
			url = host + "/"+ part;
			downloader.putDownloadPendding(tag,mHandler,url);
			image1.setPadding(PADDING, PADDING, PADDING, 0);
			// Limits the width to the screen width minus the left and right padding;
			// adjustViewBounds keeps the aspect ratio.
			image1.setMaxWidth(AppUtil.getScreenWidthByPixel(ctx)-PADDING*2);
			image1.setAdjustViewBounds(true);
			image1.setLayoutParams(params2);
			image1.setScaleType(ScaleType.CENTER);
			mainvg.addView(image1);
			
			content = content.substring(p2+5);
			p1 = content.indexOf("`image-");
			p2 = content.indexOf(".jpg`");
		}
		// Text after the last image, or all of the content when it has no marker.
		if(content.length()>0){
			TextView txt1 = new TextView(ctx);
			txt1.setTextSize(18);
			txt1.setText(content);
			txt1.setLayoutParams(params1);
			txt1.setTextColor(Color.rgb(0x33, 0x33, 0x33));
			txt1.setPadding(PADDING, PADDING, PADDING, 0);
			mainvg.addView(txt1);
		}
	}
	private void back() {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_reply_view);
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});

		// 初始化
		setViewEmpty();
		mHandler = new Handler(this);
		Intent intent = getIntent();
		replyid = intent.getStringExtra("replyid");
		messageid = intent.getStringExtra("messageid");
		userid = intent.getStringExtra("userid");
		// messageid is optional in the intent and is sent as an empty parameter when absent.
		if (messageid == null)
			messageid = "";

		// 检查用户是否登录
		UserInfo ui;
		try {
			ui = UserInfo.load(getApplicationContext());
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "请注册或登录", Toast.LENGTH_SHORT)
					.show();
			// Returning here sends no request and leaves downloader null, which is why onDestroy
			// checks it.
			return;
		}
		String userid = ui.getUserId();
		String userkey = ui.getUserKey();

		// 连接网络更新数据
		try {
			String hostname = getString(R.string.fsb_app_host);
			int http_timeout_ms = Integer.parseInt(getString(R.string.http_timeout_ms));
			String random = AppUtil.getGUID();
			// Each request is signed with the md5 of userid, a fresh GUID and userkey joined twice
			// over; rateUpOrDown and doReplyFavorite repeat the same scheme.
			String randomkey = userid + random + userkey + userid + random
					+ userkey;
			randomkey = AppUtil.md5(randomkey.getBytes());

			String ext = "userid=" + userid + "&random=" + random
					+ "&randomkey=" + randomkey;

			// One dialog covers both requests; whichever of refresh_ok or user_profile is handled
			// first dismisses it.
			startLoading();
			new HttpThread("refresh_ok", mHandler, hostname,
					"/fsb?action=reply_view&replyid=" + replyid+"&messageid="+messageid +"&"+ ext,
					null, null, http_timeout_ms).start();
			// The profile is fetched for this.userid, the author id from the intent, not the
			// logged-in userid local that shadows the field.
			new HttpThread("user_profile", mHandler, hostname,"/fsb?action=user_profile&userid2="+ this.userid +"&"+ ext,
					null, null, http_timeout_ms).start();
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "系统错误", Toast.LENGTH_SHORT)
					.show();
		}
		int timeout_ms = Integer.parseInt(getString(R.string.http_timeout_ms));
		
		// Created after the requests start; their replies reach handleMessage only after onCreate
		// returns, so the downloader is there before processHttpData queues images.
		downloader = new HttpDownloader(timeout_ms);
		downloader.start();
	}
	@Override
	protected void onDestroy() {
		// Ends the downloader started in onCreate; it is null when onCreate returned early.
		if(downloader!=null)
			downloader.terminate();
		super.onDestroy();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void setViewEmpty(){
		((TextView)findViewById(R.id.topic_title)).setText("");
		((TextView)findViewById(R.id.reply_username)).setText("");
		((TextView)findViewById(R.id.reply_usersign)).setText("");
		((TextView)findViewById(R.id.reply_rate)).setText("");
	}
	
	private LoadingDialog loading=null;
	public void startLoading(){
		// Replaces any earlier dialog reference without dismissing that dialog.
		loading = new LoadingDialog(ReplyViewActivity.this,"正在处理中",R.drawable.loading);
		loading.show();
	}
	public void stopLoading(){
		// Clearing the reference makes later calls do nothing until startLoading runs again.
		if(loading!=null){
			loading.dismiss();
			loading = null;
		}
	}
	
	public void rateUpOrDown(View v){
		// A like that is already recorded is refused on the device with a toast, and no request is
		// sent.
		if(reply_rated)
		{
			Toast.makeText(getApplicationContext(),"请勿重复点赞", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// 检查用户是否登录
		UserInfo ui;
		try {
			ui = UserInfo.load(getApplicationContext());
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "请注册或登录", Toast.LENGTH_SHORT).show();
			return;
		}
		String userid = ui.getUserId();
		String userkey = ui.getUserKey();

		try {
			String hostname = getString(R.string.fsb_app_host);
			int http_timeout_ms = Integer.parseInt(getString(R.string.http_timeout_ms));
			String random = AppUtil.getGUID();
			String randomkey = userid + random + userkey + userid + random+ userkey;
			randomkey = AppUtil.md5(randomkey.getBytes());
			// Unlike the view request, replyid is sent as a separate name and value pair rather
			// than in the path.
			String path = "/fsb?action=reply_rate"+ "&userid=" + userid+ "&random=" + random+ "&randomkey=" + randomkey+"&version=V1.05";
			startLoading();
			new HttpThread("rateUpOrDown", mHandler, hostname,path,
					new String[] { "replyid" },
					new String[] { replyid },
					http_timeout_ms).start();
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "系统错误", Toast.LENGTH_SHORT).show();
		}	
	}
	
	public void doComment(View v){
		Intent newintent = new Intent(this, CommentViewActivity.class);
		newintent.putExtra("ownertype", "1");
		// Opens the comment screen with owner type 1 and this reply's id as the owner.
		newintent.putExtra("ownerid", replyid);
		startActivity(newintent);
	}
	
	public void showUser(View v){
		// The author id is read from the userid text view that processHttpData fills, so before
		// the reply loads it holds the text from the layout.
		CharSequence sid = ((TextView)this.findViewById(R.id.userid)).getText();
		Intent newIntent = new Intent(this, UserHomeActivity.class);
		newIntent.putExtra("data_sid",sid.toString());
		startActivity(newIntent);
	}
	
	/**
	 * Sends the same add request whatever reply_fav is; the handler flips the icon on each ok
	 * reply.
	 */
	public void doReplyFavorite(View view){
		// 检查用户是否登录
		UserInfo ui;
		try {
			ui = UserInfo.load(getApplicationContext());
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "请注册或登录", Toast.LENGTH_SHORT).show();
			return;
		}
		String userid = ui.getUserId();
		String userkey = ui.getUserKey();

		try {
			String hostname = getString(R.string.fsb_app_host);
			int http_timeout_ms = Integer.parseInt(getString(R.string.http_timeout_ms));
			String random = AppUtil.getGUID();
			String randomkey = userid + random+ userkey + userid + random+ userkey;
			randomkey = AppUtil.md5(randomkey.getBytes());
			String path = "/fsb?action=user_fav_reply_add" + "&userid=" + userid+ "&random=" + random + "&randomkey="+ randomkey;
			startLoading();
			new HttpThread("user_fav_reply_add", mHandler, hostname,path,
					new String[] { "replyid" },
					new String[] { replyid },
					http_timeout_ms).start();
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "系统错误", Toast.LENGTH_SHORT).show();
		}
	}
}
