/*
 * Shows one topic: onCreate sends a signed topic_view request on an HttpThread, and its reply
 * comes back through handleMessage on mHandler, where processHttpData fills the header, author,
 * folded and expanded content, attachment thumbnails and eye avatars. Thumbnails and avatars are
 * queued on the shared HttpDownloader under a tag. Each finished download returns as an
 * HTTP_DOWNLOAD_TAG message and goes to the ImageView carrying that tag. Replies are loaded by
 * TopicInfoScrollView after a successful topic reply, and again in onResume when the application
 * holds reply_refresh. Favorite state, fold state and the attachment lists live in fields shared
 * by these paths.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.mirarel.app.util.AppMsgData;
import cn.mirarel.app.util.AppUtil;
import cn.mirarel.app.util.FlowLayout;
import cn.mirarel.app.util.HttpThread;
import cn.mirarel.app.util.KeyValuePair;
import cn.mirarel.app.util.UserInfo;
import cn.mirarel.app.util.XCRoundImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own Handler.Callback, so HTTP replies and download results run on the main thread,
 * where the views may be touched.
 */
public class TopicViewActivity extends Activity implements
		Handler.Callback {
	private Handler mHandler;
	
	/**
	 * True while the short copy (id_fold) shows and the full copy (id_expand) has zero height;
	 * doExpand flips it.
	 */
	private boolean fold = true;
	/**
	 * Line count of the expanded content, read in processHttpData; two or fewer lines with no
	 * attachments hides the expand button.
	 */
	private int contentLines;
	/**
	 * Height of id_fold taken from its layout params in processHttpData and restored each time
	 * doExpand folds again.
	 */
	private int foldHeight;
	
	private String topicid;
	private String messageid;
	
	/**
	 * Whether the current user has favorited the topic; set from the user_favorite key and flipped
	 * on each ok user_favoriteadd reply.
	 */
	private boolean topic_fav = false;
	
	/**
	 * Parallel lists filled per attachment: entry i of imageKey is the view tag and entry i of
	 * imageUrl the full-size URL; both go to BigImageActivity.
	 */
	private ArrayList imageKey = new ArrayList();
	private ArrayList imageUrl = new ArrayList();
	
	/**
	 * Reply count shown in topic_replies; onResume raises it by one locally instead of refetching
	 * the topic.
	 */
	int replies = 0;
	/**
	 * The dialog showing now, or null; stopLoading dismisses it and clears the field.
	 */
	private LoadingDialog loading = null;
	@SuppressWarnings("unchecked")
	@Override
	public boolean handleMessage(Message message) {
		// Any reply dismisses the loading dialog. Failed requests and parse errors are logged and
		// shown as 系统错误, and the message always counts as handled.
		AppMsgData msg = (AppMsgData) message.obj;
		try {
			stopLoading();
			// refresh_ok is the tag of the topic_view request from onCreate; its data is the
			// String body on success or an Exception on failure.
			if ("refresh_ok".equals(msg.getTag())) {
				Object data = msg.getData();
				if(data instanceof String)
				{
					JSONObject json =  new JSONObject(data.toString());
					String result = json.getString("result");
					if("ok".equals(result))
					{
						// The reply list is fetched only after the topic has rendered, so a failed
						// topic load shows no replies.
						processHttpData(json);						
						loadReply();
					} else
					{
						// A non-ok result is shown to the user as the server's own text.
						Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
					}
				}			
				if(data instanceof Exception)
				{
					Log.e("fsbapp", Log.getStackTraceString(new Throwable((Exception)data)));
					Toast.makeText(getApplicationContext(), "系统错误", Toast.LENGTH_SHORT).show();
				}
			} else if("HTTP_DOWNLOAD_TAG".equals(msg.getTag()))
			{
				KeyValuePair pair = (KeyValuePair) msg.getData();
				String tag = pair.getKey().toString();
				// Tags are image_topic_ plus the attachment index, or image_eye_ plus a user id,
				// both set in processHttpData; indexOf == 0 is a prefix test.
				if(tag.indexOf("image_topic_") == 0)
				{
					FlowLayout topic_image  = (FlowLayout) findViewById(R.id.topic_image);
					// The tagged view may be gone by the time the bytes arrive, so a null match is
					// skipped.
					ImageView image = (ImageView) topic_image.findViewWithTag(tag);
					if(image != null)
					{
						
						byte[] bs = (byte[]) pair.getValue();
						Bitmap bmp = BitmapFactory.decodeByteArray(bs, 0, bs.length);
						// decodeByteArray returns null for bytes it cannot decode; the image then
						// stays blank.
						if(bmp!= null)
							image.setImageBitmap(bmp);
					}
				} else if(tag.indexOf("image_eye_") == 0)
				{
					FlowLayout eye_images  = (FlowLayout) findViewById(R.id.eye_images);
					ImageView image = (ImageView) eye_images.findViewWithTag(tag);
					if(image != null)
					{
						byte[] bs = (byte[]) pair.getValue();
						Bitmap bmp = BitmapFactory.decodeByteArray(bs, 0, bs.length);
						if(bmp!= null)
							image.setImageBitmap(bmp);
					}					
				}
			} else if ("user_favoriteadd".equals(msg.getTag())) {
				Object data = msg.getData();
				String result = (new JSONObject(data.toString())).getString("result");
				if("ok".equals(result))
				{
					ImageView fav = (ImageView) findViewById(R.id.topic_favorite);
					// The same server action serves adding and removing, so on ok the local flag
					// flips and the icon follows it.
					topic_fav = !topic_fav;
					if(topic_fav)
					{
						fav.setImageResource(R.drawable.faved);
					} else
					{
						fav.setImageResource(R.drawable.topic_fav);
					}
				}
			}
		} catch (Exception e) {
			Log.e("fsbapp", Log.getStackTraceString(new Throwable(e)));
			Toast.makeText(getApplicationContext(), "系统错误", Toast.LENGTH_SHORT).show();
		}
		return true;
	}
	
	public void viewBigImage(View view)
	{
		Intent intent = new Intent(this, BigImageActivity.class);
		// The clicked thumbnail's tag, e.g. image_topic_2, identifies it among the keys sent
		// below.
		intent.putExtra("tag", view.getTag().toString());
		
		//args
		Bundle bundle = new Bundle();  
		bundle.putSerializable("imageKey", imageKey);  
		bundle.putSerializable("imageUrl", imageUrl);
		intent.putExtras(bundle);	
		
		startActivity(intent);
	}
	
	private void processHttpData(JSONObject json) throws Exception
	{
		TextView txt = (TextView) findViewById(R.id.topic);
		// The header is 关于 followed by the name that AppUtil maps from typeid.
		txt.setText("关于"+AppUtil.getTopicNameById(json.getString("typeid")));
		((TextView) findViewById(R.id.topic_title)).setText(json.getString("title"));
		((TextView) findViewById(R.id.topic_content_fold)).setText(json.getString("content"));
		((TextView) findViewById(R.id.topic_content_expand)).setText(json.getString("content"));
		replies = json.getInt("replies");
		((TextView) findViewById(R.id.topic_replies)).setText("共有 "+replies+" 条回答 ");
		
		((TextView) findViewById(R.id.userid)).setText(json.getString("userid"));
		((TextView) findViewById(R.id.topic_username)).setText("提问人："+json.getString("username"));
		((TextView) findViewById(R.id.dt0)).setText(json.getString("dt0"));
		((TextView) findViewById(R.id.eyes)).setText(json.getString("eyes"));

		TextView levelText = ((TextView) findViewById(R.id.topic_userlevel));
		levelText.setText(json.getString("userlevel"));
		// usercolor is hex without the leading #, e.g. FF8800 becomes #FF8800; a malformed value
		// throws and ends in handleMessage's catch.
		int clr = Color.parseColor("#"+json.getString("usercolor"));
		// An unfilled rectangle with a 2 px stroke in the level color frames the level text.
		GradientDrawable drawable=new GradientDrawable(); 
		drawable.setShape(GradientDrawable.RECTANGLE); 
        //设置边框  
		drawable.setStroke(2, clr);  
        //设置背景  
		levelText.setBackgroundDrawable(drawable);
		levelText.setTextColor(clr);
		ImageView image = (ImageView) findViewById(R.id.topic_usersex);
		// A missing or 0 usersex hides the icon, 1 and 2 pick the male and female icons, and any
		// other value keeps the layout's image.
		int sex = json.optInt("usersex", 0);
		if(sex== 0)
		{
			image.setVisibility(ImageView.GONE);
		} else if(sex == 1)
		{				
			image.setImageResource(R.drawable.topic_male);
		} else if(sex == 2)
		{
			image.setImageResource(R.drawable.topic_female);
		}
		ImageView fav = (ImageView) findViewById(R.id.topic_favorite);
		// Only the presence of user_favorite counts; its value is not read.
		if(json.has("user_favorite")) {
			topic_fav = true;
			fav.setImageResource(R.drawable.faved);
		}else {
			topic_fav = false;
			fav.setImageResource(R.drawable.topic_fav);
		}
				
		contentLines = ((TextView) findViewById(R.id.topic_content_expand)).getLineCount();
		ViewGroup foldIdView = (ViewGroup) this.findViewById(R.id.id_fold); 
		ViewGroup.LayoutParams params = foldIdView.getLayoutParams(); 
		// Saved so doExpand can restore the folded height after setting it to 0.
		foldHeight = params.height;
		if(contentLines<=2 && !json.has("attachs"))
		{
			findViewById(R.id.btn_expand).setVisibility(ImageView.GONE);
		}
		
		Context context = this.getApplicationContext();
		
		double width_vs_height = Double.parseDouble(context.getString(R.string.image_small_width_vs_height));
		int width = Integer.parseInt(context.getString(R.string.image_small_width_dp));
		// Height follows from width and ratio, e.g. 100 dp at a ratio of 1.25 gives 80 dp,
		// truncated by the int cast.
		int height = (int)(width / width_vs_height);
		
		String hostname = context.getString(R.string.fsb_app_host); 	
		
		//insert picture
		FlowLayout topic_image  = (FlowLayout) findViewById(R.id.topic_image);
    	// Clearing first keeps a repeated call from stacking duplicate thumbnails.
    	topic_image.removeAllViews();
    	int width_px =AppUtil.dp2px(context, width);
    	int height_px = AppUtil.dp2px(context, height);  
    	
    	// One params object serves every thumbnail, with 8 px margins on left, top and right and
    	// none below.
    	ViewGroup.MarginLayoutParams topicParams = new ViewGroup.MarginLayoutParams( width_px, height_px);
    	topicParams.setMargins(8, 8, 8, 0);
    	
		if(json.has("attachs"))
		{
	    	JSONArray attachs = json.getJSONArray("attachs");
	    	for (int index = 0; index < attachs.length(); index++) { 
	    		String tag = "image_topic_"+index;
	    		String url = hostname + "/" + attachs.getJSONObject(index).getString("addr");
		    	ImageView topicImage = new ImageView(context);
		    	topicImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		    	topicImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						viewBigImage(v);
					}
				});
		    	topicImage.setLayoutParams(topicParams);  
		    	topicImage.setTag(tag);
		    	topic_image.addView(topicImage);
		    	
		    	// The small variant inserts _small before .jpg, e.g. up/a.jpg becomes
		    	// up/a_small.jpg; the bytes return to handleMessage under this tag.
		    	downloader.putDownloadPendding(tag,mHandler, url.replaceAll(".jpg", "_small.jpg"));
		    	
		    	imageKey.add(tag);
		    	// Removing any _small keeps the viewer on the full-size file.
		    	imageUrl.add(url.replaceAll("_small.jpg", ".jpg"));
	    	}
		}
    	
		//eye_images
		FlowLayout eye_images  = (FlowLayout) findViewById(R.id.eye_images);
		eye_images.removeAllViews();
    	// Avatars are fixed at 20 by 20 dp, with 15 dp left and top margins.
    	int eyewidth_px =AppUtil.dp2px(context, 20);
    	int eyeheight_px = AppUtil.dp2px(context, 20);  
    	
    	ViewGroup.MarginLayoutParams eyeParams = new ViewGroup.MarginLayoutParams( eyewidth_px, eyeheight_px);
    	eyeParams.setMargins(AppUtil.dp2px(context, 15), AppUtil.dp2px(context, 15), 0, 0);
    	
		if(json.has("eye_list"))
		{
	    	JSONArray eye_list = json.getJSONArray("eye_list");
	    	for (int index = 0; index < eye_list.length(); index++) { 
	    		String url = eye_list.getJSONObject(index).getString("user_image");
	    		String eye_userid = eye_list.getJSONObject(index).getString("userid");
	    		// The tag carries the user id so showUserByImage can recover it by stripping the
	    		// prefix.
	    		String tag = "image_eye_"+eye_userid;
	    		url = AppUtil.FormatUserImage(url);
		    	ImageView eyeImage = new XCRoundImageView(context);
		    	eyeImage.setLayoutParams(eyeParams);
		    	eyeImage.setTag(tag);
		    	eyeImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showUserByImage(v);
					}
				});
		    	eye_images.addView(eyeImage);
		    	// An empty formatted path means no avatar, so the placeholder shows and nothing is
		    	// downloaded.
		    	if(url.length()>0)
		    	{
		    		url = hostname + "/" + url;
		    		downloader.putDownloadPendding(tag, mHandler, url);
		    	}else {
		    		eyeImage.setImageResource(R.drawable.user_empty);
		    	}
	    	}
		}
	}
	
	private void setViewEmpty()
	{
		((TextView) findViewById(R.id.topic_title)).setText("");
		((TextView) findViewById(R.id.topic_content_fold)).setText("");
		((TextView) findViewById(R.id.topic_content_expand)).setText("");
		((TextView) findViewById(R.id.topic_replies)).setText("");			
		ViewGroup expandIdView = (ViewGroup) this.findViewById(R.id.id_expand); 
		ViewGroup.LayoutParams exParams = expandIdView.getLayoutParams(); 
		// Zero height keeps the full content hidden until doExpand switches copies.
		exParams.height = 0;
	}
	
	public void viewReply(View view){
		// Reads the reply id and user id from text views inside the tapped reply section.
		TextView reply_id_view = (TextView) view.findViewById(R.id.topic_reply_id);
		String replyid = reply_id_view.getText().toString();
		
		TextView userid_view = (TextView) view.findViewById(R.id.userid);
		String userid = userid_view.getText().toString();
		
		Intent intent = new Intent(TopicViewActivity.this, ReplyViewActivity.class);
		intent.putExtra("replyid", replyid);
		intent.putExtra("userid", userid);
		startActivity(intent);
	}
	
	protected void onResume() {
		super.onResume(); 
		// A non-null reply_refresh entry marks a newly posted reply: the list reloads and the
		// count rises by one without refetching the topic.
		Object data = ((MyApp) getApplication()).removeData("reply_refresh");
		if(data!= null)
		{
			loadReply();
			replies += 1;
			((TextView) findViewById(R.id.topic_replies)).setText("共有 "+replies+" 条回答 ");
		}
	}
	
	private void loadReply()
	{
		TopicInfoScrollView scroll = (TopicInfoScrollView) findViewById(R.id.mainScrollView);
		scroll.loadFromHttp();		
	}
	
	public void addReply(View view){
		Intent intent = new Intent(TopicViewActivity.this, TopicReplyActivity.class);
		intent.putExtra("topicid", topicid);
		startActivity(intent);
	}
	public void doInvite(View view){
		((MyApp) getApplication()).putData("selectedUser", null);
		Intent intent = new Intent(TopicViewActivity.this, TopicInviteActivity.class);
		intent.putExtra("topicid", topicid);
		startActivity(intent);
	}

	private void back()
	{
		// Returns result code 1 together with the intent that started this screen.
		this.setResult(1, this.getIntent());
		finish();
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The window feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_topic_view);
		
		this.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
		
		// Clears the texts and collapses the expanded copy before any data arrives.
		setViewEmpty();//build view
		
		mHandler = new Handler(this);
		
		Intent intent = getIntent();
		topicid = intent.getStringExtra("topicid");
		messageid = intent.getStringExtra("messageid");
		// A missing messageid becomes empty so the request always has both form values.
		if(messageid == null) messageid = "";
		
		//userinfo
		UserInfo ui;
		try {
			ui = UserInfo.load(getApplicationContext());
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "请注册或登录", Toast.LENGTH_SHORT).show();
			// Returning here skips the topic request, the reply list setup and the downloader,
			// which stays null.
			return;
		}
		String userid = ui.getUserId();
		String userkey = ui.getUserKey();
		
		try{
			String hostname = getString(R.string.fsb_app_host);
			int http_timeout_ms = Integer.parseInt(getString(R.string.http_timeout_ms));
			
			String random = AppUtil.getGUID();
			// The signature is the md5 of userid, random and userkey, concatenated and repeated
			// twice; only userid, random and the digest appear in the path, and random is a fresh
			// GUID per request.
			String randomkey = userid+random+userkey+userid+random+userkey;
			randomkey = AppUtil.md5(randomkey.getBytes());
			String path = "/fsb?action=topic_view&userid="+userid+"&random="+random+"&randomkey="+randomkey;
			
			// The dialog shows before the thread starts and closes at the top of handleMessage.
			startLoading();
			
			new HttpThread("refresh_ok", mHandler,
					hostname, path, 
					new String[]{"topicid", "messageid"}, 
					new String[]{topicid, messageid}, 
					http_timeout_ms).start();
		} catch(Exception e)
		{
			Toast.makeText(getApplicationContext(), "系统错误", Toast.LENGTH_SHORT).show();
		}
		
		//load reply
		TopicInfoScrollView scroll = (TopicInfoScrollView) findViewById(R.id.mainScrollView);
		scroll.setActivity(this);
		scroll.setParentView(findViewById(R.id.mainView));		
		// Reply pages come from reply_list for this topic, each row built from
		// section_topic_reply.
		scroll.setHttpPath("/fsb?action=reply_list&topicid="+topicid);		
		scroll.setSectionResId(R.layout.section_topic_reply);
		
		int timeout_ms = Integer.parseInt(getString(R.string.http_timeout_ms));
		// One downloader serves the topic images and the reply list. processHttpData queues on it,
		// and because the topic reply reaches handleMessage on the main thread only after onCreate
		// returns, it is set by then.
		downloader = new HttpDownloader(timeout_ms);
		scroll.setHttpDownloader(downloader);
		
		downloader.start();
		
	}

	@Override
	protected void onDestroy() {
		// Null when onCreate returned early for lack of user info.
		if(downloader!= null)
		{
			downloader.terminate();
		}
		super.onDestroy();
	}
	
	HttpDownloader downloader;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating any menu items.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Swaps heights between the two copies: expanding sets id_fold to 0 and id_expand to
	 * WRAP_CONTENT, folding restores id_fold to foldHeight and id_expand to 0, and the button icon
	 * follows.
	 */
	public void doExpand(View view)
	{
		if(fold)
		{
			ViewGroup foldIdView = (ViewGroup) this.findViewById(R.id.id_fold); 
			ViewGroup expandIdView = (ViewGroup) this.findViewById(R.id.id_expand); 
			
			ViewGroup.LayoutParams params = foldIdView.getLayoutParams(); 
			ViewGroup.LayoutParams exParams = expandIdView.getLayoutParams(); 
			
			params.height = 0;
			foldIdView.setLayoutParams(params);
			foldIdView.invalidate();
			
			exParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			expandIdView.setLayoutParams(exParams);
			expandIdView.invalidate();
			
			((ImageView) findViewById(R.id.btn_expand)).setImageResource(R.drawable.b7_btn_fold);
			fold = false;
		}else
		{			
			ViewGroup foldIdView = (ViewGroup) this.findViewById(R.id.id_fold); 
			ViewGroup expandIdView = (ViewGroup) this.findViewById(R.id.id_expand); 
			
			ViewGroup.LayoutParams params = foldIdView.getLayoutParams(); 
			ViewGroup.LayoutParams exParams = expandIdView.getLayoutParams(); 
			
			params.height = foldHeight;
			foldIdView.setLayoutParams(params);
			foldIdView.invalidate();
			
			exParams.height = 0;
			expandIdView.setLayoutParams(exParams);
			expandIdView.invalidate();
			
			((ImageView) findViewById(R.id.btn_expand)).setImageResource(R.drawable.b7_btn_expand);
			fold = true;
		}
	}
	
	public void doComment(View view) {
		Intent intent = new Intent(TopicViewActivity.this, CommentViewActivity.class);
		intent.putExtra("ownertype", "0");
		intent.putExtra("ownerid", topicid);
		startActivity(intent);
	}
	
	public void doEye(View view) {
		Intent intent = new Intent(TopicViewActivity.this, TopicEyeActivity.class);
		intent.putExtra("topicid", topicid);
		startActivity(intent);
	}
	
	public void startLoading()
	{
		// Each call builds a new dialog; stopLoading dismisses only the newest.
		loading = new LoadingDialog(this, "正在处理中",R.drawable.loading);
		loading.show();
	}
	
	public void stopLoading()
	{
		if(loading != null)
		{
			loading.dismiss();
			loading = null;
		}
	}
	
	public void doFavorite(View view) {
		
		//userinfo
		UserInfo ui;
		try {
			ui = UserInfo.load(getApplicationContext());
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "请注册或登录", Toast.LENGTH_SHORT).show();
			return;
		}
		String userid = ui.getUserId();
		String userkey = ui.getUserKey();
		
		try{
			String hostname = getString(R.string.fsb_app_host);
			int http_timeout_ms = Integer.parseInt(getString(R.string.http_timeout_ms));
			
			String random = AppUtil.getGUID();
			// Signed the same way as the topic_view request in onCreate.
			String randomkey = userid+random+userkey+userid+random+userkey;
			randomkey = AppUtil.md5(randomkey.getBytes());
			String path = "/fsb?action=user_favoriteadd&userid="+userid+"&random="+random+"&randomkey="+randomkey;
			
			startLoading();
			
			// The reply arrives in handleMessage under user_favoriteadd, which flips topic_fav on
			// ok.
			new HttpThread("user_favoriteadd", mHandler,
					hostname, path, 
					new String[]{"topicid"}, 
					new String[]{topicid}, 
					http_timeout_ms).start();
		} catch(Exception e)
		{
			Toast.makeText(getApplicationContext(), "系统错误", Toast.LENGTH_SHORT).show();
		}
	}
	
	public void showUser(View v)
	{
		// The user id is read from a text view inside the tapped view.
		TextView txt = (TextView) v.findViewById(R.id.userid);		
		
		Intent intent = new Intent(TopicViewActivity.this, UserHomeActivity.class);
		intent.putExtra("data_sid", txt.getText().toString());
		startActivity(intent);			
	}
	public void showUserByImage(View v) {
		// Stripping the prefix leaves the user id, e.g. image_eye_42 gives 42.
		String tag = v.getTag().toString().replaceAll("image_eye_", "");
		
		Intent intent = new Intent(TopicViewActivity.this, UserHomeActivity.class);
		intent.putExtra("data_sid", tag);
		startActivity(intent);			
	}
}
