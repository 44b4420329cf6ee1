/*
 * Shows a scrolling list of topic cards that grows by swipe: a long downward swipe at the top asks
 * the server for newer topics, a long upward swipe at the bottom for older ones, using the highest
 * and lowest sequence ids seen so far. Replies come back as Handler messages, which handleMessage
 * turns into cards through addView and newView, hiding the loading labels a second later. Card
 * images are queued by tag in a shared map that a background thread drains, returning each
 * drawable through the same Handler. The first topic list handled, from the server or from
 * loadFromFile, is saved to a cache file.
 */
package cn.mirarel.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.mirarel.app.util.AppMsgData;
import cn.mirarel.app.util.AppUtil;
import cn.mirarel.app.util.CachedStorage;
import cn.mirarel.app.util.HttpThread;
import cn.mirarel.app.util.KeyValuePair;
import cn.mirarel.app.util.UserInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ClickableViewAccessibility")
public class TopicScrollView  extends ScrollView implements View.OnTouchListener, Handler.Callback{
	private static final String TOPIC_FILE = "fsbapp_topic.dat";

	/**
	 * Vertical scroll offset from onScrollChanged; it is -1 until the first scroll, so isTop holds
	 * before any scrolling.
	 */
	private int currentY = -1;

	/**
	 * Set while newer (isUp) or older (isDown) topics are being fetched; goUpDown sends nothing
	 * while either is set, and each reply or failure path in handleMessage clears both.
	 */
	private boolean isUp = false;
	private boolean isDown = false;

	/**
	 * Highest and lowest last_reply_seqid among added topics, 0 meaning none yet; addView keeps
	 * cards outside this window and goUpDown sends one of them as sid.
	 */
	private long first_sid = 0;
	private long last_sid  = 0;
	/**
	 * True until the first topic list is handled; only that list is written to TOPIC_FILE.
	 */
	private boolean bootUp = true;

	/**
	 * Maps topicid to its card, so a topic with newer replies is moved to the top instead of shown
	 * twice.
	 */
	private HashMap topicsById = new HashMap();

	/**
	 * Counter making each image tag unique across all cards, e.g. imageview_1, imageview_2.
	 */
	private int tagStart = 0;

	/**
	 * Image tag to image address, filled on the UI thread and drained by the download thread,
	 * always through the synchronized put and get methods.
	 */
	private HashMap<Object,Object> imagePendding = new HashMap<Object,Object>();

	private View frag_view;

	private float touchY = -1;

	Context context;

	/**
	 * Created by the first goUpDown call; loadStop and downloadImage send through it, so both rely
	 * on goUpDown having run.
	 */
	private Handler mHandler;

	/** Set once the view leaves its window; it ends the image download thread. */
	private volatile boolean detached = false;

	public TopicScrollView(Context context) {
		super(context);
		this.context = context;
		setOnTouchListener(this);
	}

	public TopicScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setOnTouchListener(this);
	}

	public TopicScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		setOnTouchListener(this);
	}
	
	/**
	 * Posts back through the Handler so the labels are hidden on the Handler's thread, not on the
	 * Timer thread that calls this.
	 */
	private void loadStop(){
		mHandler.sendMessage(AppUtil.newMessage("topic_stoploading",null));
	}

	@Override
	public boolean handleMessage(Message m) {
		TextView loading1 = (TextView) frag_view.findViewById(R.id.loading1);
		TextView loading2 = (TextView) frag_view.findViewById(R.id.loading2);
		AppMsgData msg = (AppMsgData)m.obj;
		// Scheduled one second later on a daemon Timer, so the result text stays visible briefly
		// before the labels disappear.
		TimerTask task = new TimerTask(){
			public void run(){
				loadStop();
			}
		};
		try{
			if("topic_stoploading".equals(msg.getTag())){
				loading1.setVisibility(View.GONE);
				loading2.setVisibility(View.GONE);
			}else if("topic_list_exception".equals(msg.getTag())){
				isUp = false;
				isDown = false;
				loading1.setText("刷新失败!");
				loading2.setText("刷新失败!");
				new Timer(true).schedule(task, 1000);
			}else if("topic_list_ok".equals(msg.getTag())){
				Object data = msg.getData();
				// A String is the response body; an Exception in its place means the request
				// failed.
				if(data instanceof String){
					loading1.setText("刷新完成");
					loading2.setText("刷新完成");
					String response = data.toString();
					JSONObject json = new JSONObject(response);
					String result = json.getString("result");
					if("ok".equals(result)){
						JSONArray topics = json.getJSONArray("topic");
						for (int ii=0;ii<topics.length();ii++){
							// A topic that fails to parse or build is logged and skipped, so one
							// bad entry does not drop the rest.
							try{
								addView(topics.getJSONObject(ii));
							}catch(Exception e){
								Log.e("fsbapp",Log.getStackTraceString( new Throwable(e)));
							}
						}
						//缓存刷新到磁盘文件
						if(bootUp){
							bootUp = false;
							// saveFile replaces the file rather than appending to it.
							CachedStorage.saveFile(TOPIC_FILE, response.getBytes());
						}
					}else{
						// A result other than ok is itself shown as the toast text.
						Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
					}
				}else if (data instanceof Exception){
					loading1.setText("刷新失败，请检查网络");
					loading2.setText("刷新失败，请检查网络");
				}
				new Timer(true).schedule(task, 1000);
				isUp = false;
				isDown = false;
			}else if("topic_image_download".equals(msg.getTag())){
				KeyValuePair p = (KeyValuePair)msg.getData();
				// The key is a tag set in newView or addView; if no view still carries it, the
				// drawable is dropped.
				ImageView image = (ImageView)frag_view.findViewWithTag(p.getKey());
				if(image!=null){
					image.setImageDrawable((Drawable)p.getValue());
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			// Any parsing failure still clears the busy flags and hides the labels, so a later
			// swipe can fetch again.
			isUp = false;
			isDown = false;
			new Timer(true).schedule(task, 1000);
		}
		return true;
	}
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		detached = true;
	}
	public void setFragView(View v){
		this.frag_view = v;
	}
	private boolean isTop() {
        return currentY <= 0;
    }

    private boolean isBottom() {
        // E.g. offset 1200 plus height 800 against a range of 2000 counts as bottom; an offset of
        // 0 never does, so a list shorter than the view refreshes only from the top.
        return currentY > 0
                && (currentY + this.getHeight()) >= this.computeVerticalScrollRange();
    }
	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		currentY = t;
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(event.getAction()==MotionEvent.ACTION_DOWN)
			touchY =  event.getY();
		if(event.getAction()==MotionEvent.ACTION_UP){
			// touchY stays -1 until a DOWN arrives, so an UP without one is ignored; a move over
			// 100 pixels down at the top fetches newer topics, over 100 up at the bottom older
			// ones.
			if(touchY>0){
				if(event.getY()-touchY > 100){
					if(isTop()){
						goUpDown(0);
					}
				}else if(touchY-event.getY() > 100){
					if(isBottom()){
						goUpDown(1);
					}
				}
			}
		}
		// Returning false lets the ScrollView still handle the touch and scroll.
		return false;
	}
    
	public void refresh(){
		WindowManager wm = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
    	Point outSize = new Point();
    	wm.getDefaultDisplay().getSize(outSize);
    	double width_vs_height = Double.parseDouble(context.getString(R.string.image_small_width_vs_height));
    	LayoutInflater inf = LayoutInflater.from(context);
    	ViewGroup mainvg = (ViewGroup) findViewById(R.id.mainVG);
		View v = inf.inflate(R.layout.section_topic, null);
		ImageView image = (ImageView)v.findViewById(R.id.topic_image1);
		ViewGroup.LayoutParams layout_params = image.getLayoutParams();
		// A third of the display width divided by the width-to-height ratio, e.g. width 1080 and
		// ratio 1.5 give 360 / 1.5 = 240 pixels; the division by 3 is integer.
		layout_params.height = (int) ((outSize.x/3)/width_vs_height);
		image.setLayoutParams(layout_params);
		image = (ImageView)v.findViewById(R.id.topic_image2);
		layout_params = image.getLayoutParams();
		layout_params.height = (int) ((outSize.x/3)/width_vs_height);
		image.setLayoutParams(layout_params);
		image = (ImageView)v.findViewById(R.id.topic_image3);
		layout_params = image.getLayoutParams();
		layout_params.height = (int) ((outSize.x/3)/width_vs_height);
		image.setLayoutParams(layout_params);
		mainvg.addView(v);
	}
	/**
	 * 图片下载等待队列
	 * @param key
	 * @param value
	 */
    private synchronized void putImagePendding(Object key,Object value){
    	imagePendding.put(key,value);
    }
    /**
     * Takes one entry in HashMap iteration order, not insertion order, and removes it under the
     * same lock as put, so each queued entry reaches the download thread once; returns null when
     * empty.
     */
    private synchronized KeyValuePair getImagePendding(){
    	KeyValuePair p;
        if(imagePendding.isEmpty())
        	p = null;
        else{
        	p = new KeyValuePair();
        	Object key = imagePendding.keySet().iterator().next();
        	Object value = imagePendding.get(key);
        	p.setKey(key);
        	p.setValue(value);
        	imagePendding.remove(key);
        }
        return p;
    }
    //图片下载队列处理
    private void downloadImage(){
    	String hostname = context.getString(R.string.fsb_app_host);
    	// Polls every 100 ms while the queue is empty and ends only after onDetachedFromWindow
    	// sets detached.
    	while(!detached){
			try{
	    		KeyValuePair p = getImagePendding();
	    		if(p==null){
	    			Thread.sleep(100);
	    		}else{
    				String url = hostname+"/"+p.getValue();
    				try{
	    				InputStream is = (InputStream) new URL(url).getContent();
	    				Drawable d = Drawable.createFromStream(is, null); 
	    				is.close();
	    				KeyValuePair q = new KeyValuePair();
	    				q.setKey(p.getKey());
	    				q.setValue(d);
	    				mHandler.sendMessage(AppUtil.newMessage("topic_image_download", q));
    				}catch(Exception e){
    					Log.e("fsbapp","异常：" + e.getMessage());
    					// After a failure it waits 3 seconds and requeues the same tag and
    					// address, so a failing image is retried until the view is detached.
    					try{
    						Thread.sleep(3000);
    					}catch(Exception ee){}
    					putImagePendding(p.getKey(),p.getValue());
    				}
	    		}
			}catch(Exception e){
				Log.e("fsbapp","异常：" + e.getMessage());
			}
    	}
    }
	/**
	 * 滚动刷新
	 * @param updown 0:up 1:down
	 */
	public void goUpDown(int updown){
		// The first call binds the Handler to the calling thread, which needs a Looper, and starts
		// the single download thread; images queued earlier, e.g. by loadFromFile, wait until
		// then.
		if(mHandler==null){
			mHandler = new Handler(this);
			new Thread(){
				public void run(){
					downloadImage();
				}
			}.start();
		}
		
		if(!isUp && !isDown){
			long sid = 0;
			if(updown==0){
				// Up sends the newest sequence id, down the oldest; both are 0 before any topic is
				// added.
				sid = first_sid;
			}else{
				sid = last_sid;
			}
			UserInfo ui;
			try {
				ui = UserInfo.load(context);
			} catch (Exception e) {
				Toast.makeText(context, "请注册或登录", Toast.LENGTH_SHORT).show();
				Log.e("fsbapp",Log.getStackTraceString( new Throwable(e)));
				return;
			}
			String userid = ui.getUserId();
			String userkey= ui.getUserKey();
			try{

				String hostname = context.getString(R.string.fsb_app_host);
				String random = AppUtil.getGUID();
				// The MD5 of userid, a fresh GUID and userkey, concatenated twice; userkey itself
				// is not among the sent parameters.
				String randomkey = userid + random + userkey + userid
						+ random + userkey;
				randomkey = AppUtil.md5(randomkey.getBytes());
				if(updown==0){
					TextView loading = (TextView) frag_view.findViewById(R.id.loading1);
					loading.setText("正在刷新 ...");
					loading.setVisibility(View.VISIBLE);
					// The flag is set before the request thread starts, so a second swipe before
					// the reply is ignored.
					isUp = true;
				}else if(updown==1){
					TextView loading = (TextView) frag_view.findViewById(R.id.loading2);
					loading.setText("正在刷新 ...");
					loading.setVisibility(View.VISIBLE);
					isDown = true;
				}
				new HttpThread("topic_list_ok", mHandler, hostname,
					"/fsb?action=topic_list",
					new String[] { "userid", "random", "randomkey","updown","sid" }, new String[] { userid,
							random, randomkey,updown+"",sid+"" },
							Integer.parseInt(context.getString(R.string.http_timeout_ms))).start();

			}catch (Exception e) {
				// Failures before the request starts go through topic_list_exception, which clears
				// the flags and hides the labels.
				mHandler.sendMessage(AppUtil.newMessage(
						"topic_list_exception", "系统错误"));
			}
		}
	}
	private View newView(JSONObject json) throws Exception{
		WindowManager wm = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
    	Point outSize = new Point();
    	wm.getDefaultDisplay().getSize(outSize);
    	double width_vs_height = Double.parseDouble(context.getString(R.string.image_small_width_vs_height));
    	LayoutInflater inf = LayoutInflater.from(context);
		View view = inf.inflate(R.layout.section_topic, null);
		TextView tv = (TextView)view.findViewById(R.id.topic_type);
		tv.setText(AppUtil.getTopicNameById(json.getString("typeid")));
		tv = (TextView)view.findViewById(R.id.topic_comments);
		tv.setText(json.getString("comments")+"侃");
		tv = (TextView)view.findViewById(R.id.topic_replies);
		tv.setText(json.getString("replies")+"回答");
		tv = (TextView)view.findViewById(R.id.topic_title);
		tv.setText(json.getString("title"));
		if(json.has("attachs")){
			ImageView image = (ImageView)view.findViewById(R.id.topic_image1);
			ViewGroup.LayoutParams layout_params = image.getLayoutParams();
			layout_params.height = (int) ((outSize.x/3)/width_vs_height);
			image.setLayoutParams(layout_params);
			image = (ImageView)view.findViewById(R.id.topic_image2);
			layout_params = image.getLayoutParams();
			layout_params.height = (int) ((outSize.x/3)/width_vs_height);
			image.setLayoutParams(layout_params);
			image = (ImageView)view.findViewById(R.id.topic_image3);
			layout_params = image.getLayoutParams();
			layout_params.height = (int) ((outSize.x/3)/width_vs_height);
			image.setLayoutParams(layout_params);
			JSONArray pics = json.getJSONArray("attachs");
			// At most three attachments are shown, each with a fresh tag and a queued address;
			// slots past the attachment count stay empty but keep their height.
			for(int ii=0;ii<pics.length()&&ii<3;ii++){
				if(ii==0)image = (ImageView)view.findViewById(R.id.topic_image1);
				if(ii==1)image = (ImageView)view.findViewById(R.id.topic_image2);
				if(ii==2)image = (ImageView)view.findViewById(R.id.topic_image3);
				tagStart ++;
				String tag = "imageview_"+tagStart;
				image.setTag(tag);
				putImagePendding(tag,pics.getJSONObject(ii).getString("addr"));
			}
		}else{
			view.findViewById(R.id.layout_images).setVisibility(View.GONE);
		}
			String reply_best_id = json.getString("reply_best_id");
			View topic_reply_best = view.findViewById(R.id.topic_reply_best);
			// A reply_best_id of 0 means there is no best reply, so that section is hidden.
			if("0".equals(reply_best_id)){
				topic_reply_best.setVisibility(View.GONE);
			}else{
				ImageView image = (ImageView)view.findViewById(R.id.topic_reply_image);
				// The placeholder shows until the avatar downloads; an empty address queues
				// nothing.
				image.setImageResource(R.drawable.user_empty);
				String txt = json.getString("reply_best_user_image");
				if(txt.length()>0){
					tagStart ++;
					String tag = "imageview_"+tagStart;
					image.setTag(tag);
					putImagePendding(tag,txt);
				}
				tv = (TextView)view.findViewById(R.id.topic_reply_yeses);
				txt = json.getString("reply_yeses");
				if(!tv.getText().equals(txt)){
					tv.setText(txt);
				}
				tv = (TextView)view.findViewById(R.id.topic_reply);
				txt = json.getString("reply_best_content");
				if(!tv.getText().equals(txt)){
					tv.setText(txt);
				}
				topic_reply_best.setVisibility(View.VISIBLE);
			}
		return view;
	}
	/**
	 * Places one topic by its last_reply_seqid relative to the window from last_sid to first_sid.
	 * With 50 at the top and 30 at the bottom: 60 goes or moves to the top and becomes first_sid,
	 * 20 is appended and becomes last_sid, 40 changes nothing. Returns true or throws.
	 */
	private boolean addView(JSONObject json) throws Exception{
	    	ViewGroup mainvg = (ViewGroup) findViewById(R.id.mainVG);
	    	String topic_sid = json.getString("last_reply_seqid");
	    	String topic_id  = json.getString("topicid");
	    	int sid = Integer.parseInt(topic_sid);
	    	// A topic whose sequence id is lower than last_sid, or the first one shown, is appended at
	    	// the bottom and becomes the new low mark.
	    	if(sid<last_sid || last_sid==0){
				last_sid = sid;
				// The first topic sets both marks, e.g. sid 42 makes first_sid and last_sid both
				// 42.
				if(sid>first_sid)
					first_sid = sid;
				View view = newView(json);
				mainvg.addView(view);
				topicsById.put(topic_id, view);
	    	}else{
	    		//已有此项，刷新回答
	    		TextView tv = null;
	    		String reply_best_id = json.getString("reply_best_id"); 
		    	if(sid>first_sid){
		    		first_sid = sid;
		    		View view = (View)topicsById.get(topic_id);
		    		if(view!=null){
		    			// An existing card is moved rather than rebuilt; only its best-reply part
		    			// is refreshed below.
		    			if(view!=mainvg.getChildAt(0)){
		    				mainvg.removeView(view);
		    				mainvg.addView(view,0);
		    			}
		    		}else{
			    		view = newView(json);
						mainvg.addView(view,0);
						topicsById.put(topic_id, view);
		    		}
		    		
					View topic_reply_best = view.findViewById(R.id.topic_reply_best);
		    		if("0".equals(reply_best_id)){
		    			topic_reply_best.setVisibility(View.GONE);
		    		}else{
		    			ImageView image = (ImageView)view.findViewById(R.id.topic_reply_image);
		    			image.setImageResource(R.drawable.user_empty);
						String txt = json.getString("reply_best_user_image");
						// A new tag replaces the old one, so a late download for the old tag no
						// longer finds this image.
						if(txt.length()>0){
							tagStart ++;
							String tag = "imageview_"+tagStart;
							image.setTag(tag);
		    				putImagePendding(tag,txt);
						}
		    			tv = (TextView)view.findViewById(R.id.topic_reply_yeses);
		    			txt = json.getString("reply_yeses");
		    			if(!tv.getText().equals(txt)){
		    				tv.setText(txt);
		    			}
		    			tv = (TextView)view.findViewById(R.id.topic_reply);
		    			txt = json.getString("reply_best_content");
		    			if(!tv.getText().equals(txt)){
		    				tv.setText(txt);
		    			}
		    			topic_reply_best.setVisibility(View.VISIBLE);
		    		}
		    	}
	    	}
	    	return true;
    }
	/**
	 * 从文件加载最近话题信息
	 */
    public void loadFromFile(){
		try{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// A missing file leaves bos empty, and the parse below fails into the catch. The text is
			// decoded with the platform default charset, the same one getBytes used to write it.
			CachedStorage.getCachedFile(TOPIC_FILE, bos);
			String response = new String(bos.toByteArray());
			JSONObject json = new JSONObject(response);
		    	// Unlike the server path, the result field is not checked here.
		    	JSONArray topics = json.getJSONArray("topic");
					for (int ii=0;ii<topics.length();ii++){
						try{
							addView(topics.getJSONObject(ii));
						}catch(Exception e){
							Log.e("fsbapp","异常："+e.getMessage());
						}
					}
					//缓存刷新到磁盘文件
					if(bootUp){
						bootUp = false;
						CachedStorage.saveFile(TOPIC_FILE, response.getBytes());
					}
		}catch(Exception e){
			Log.e("fsbapp",Log.getStackTraceString( new Throwable(e)));
		}
	}
}
