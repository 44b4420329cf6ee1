/*
 * A pull-to-refresh ScrollView base class that loads pages of JSON items over HTTP and turns each
 * item into an inflated section view. A touch gesture, or loadFromHttp, calls goUpDown, which
 * starts an HttpThread that reports back through mHandler to handleMessage. On success,
 * processDataItem inserts, moves or evicts section views and keeps sidArray, iidArray and viewMap
 * in step; resetSid then derives the sid bounds that the next request sends. Images are registered
 * by tag and only downloaded while on screen, and subclasses fill each section through
 * setSectionView.
 */
package cn.mirarel.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.mirarel.app.util.AppMsgData;
import cn.mirarel.app.util.AppUtil;
import cn.mirarel.app.util.HttpThread;
import cn.mirarel.app.util.KeyValuePair;
import cn.mirarel.app.util.UserInfo;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class HttpScrollViewTemplate extends ScrollView implements View.OnTouchListener, Handler.Callback {

	private Context context;
	private View parentView;
	private int loadingId1,loadingId2,mainVgId;
	private int currentY=0;
	private boolean isUp=false,isDown=false;
	private long first_sid=0,last_sid=0;
	private int maxViews = 0;
	/**
	 * Maps an item's data_iid to its section view, so an item that arrives again reuses its view
	 * instead of adding a duplicate.
	 */
	private HashMap viewMap = new HashMap();
	/**
	 * iidArray and sidArray run parallel to the children of the main view group: index i of each
	 * describes the same section.
	 */
	private Vector iidArray = new Vector();
	private Vector sidArray = new Vector();
	private int tagStart = 0;
	/**
	 * imageUrls maps an image tag to its URL; imageLoaded holds the tags whose download was
	 * already requested and whose image is still on screen.
	 */
	private HashMap imageUrls = new HashMap();
	private HashMap imageLoaded = new HashMap();
	private float touchY = -1;
	private HttpDownloader downloader;
	private Handler mHandler;
	private int sectionResId;
	private Activity activity;
	private String httpPath;
	
	public HttpScrollViewTemplate(Context context) {
		super(context);
		this.context = context;
		// Handler(Callback) binds to the looper of the constructing thread, so handleMessage runs
		// on the thread that built the view.
		mHandler = new Handler(this);
		this.setOnTouchListener(this);
	}
	
	public HttpScrollViewTemplate(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;		
		mHandler = new Handler(this);
		this.setOnTouchListener(this);
	}
	
	public HttpScrollViewTemplate(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		mHandler = new Handler(this);
		this.setOnTouchListener(this);
	}
	
	public Context getScrollViewContext() {
		return context;
	}
	
	public void setHttpDownloader(HttpDownloader httpdownloader)
	{
		downloader = httpdownloader;
	}
	
	public void setActivity(Activity act){
		activity = act;
	}
	
	public Activity getActivity(){
		return activity;
	}
	
	public void setParentView(View parent)
	{
		parentView = parent;
	}
	
	public void setLoadingResId1(int id)
	{
		loadingId1 = id;
	}
	
	public void setLoadingResId2(int id)
	{
		loadingId2 = id;
	}
	
	public void setMainVgResId(int id)
	{
		mainVgId = id;
	}
	
	public void setHttpPath(String path)
	{
		httpPath = path;
	}
	
	public void setSectionResId(int resId)
	{
		sectionResId = resId;
	}
	
	public void loadFromHttp()
	{
		goUpDown(0);
	}
	
	
	/**
	 * Gives each image a unique tag such as "imageview_3", so that the downloaded bytes can be
	 * routed back to the view through findViewWithTag.
	 */
	public synchronized void putImagePendding(ImageView image,String url)
	{
		tagStart++;
		String tag = "imageview_"+tagStart;
		image.setTag(tag);
		imageUrls.put(tag, url);
	}
	
	/**
	 * Hook called with the raw response text before it is parsed; the default does nothing.
	 */
	protected void onHttpResponse(String json)
	{
		
	}
	
	public void onUpdateImage(ImageView image)
	{
		
	}
	
	public void init() {
		LayoutInflater inf = LayoutInflater.from(context);
		ViewGroup mainvg = (ViewGroup) getMainVgView();
		View v = inf.inflate(sectionResId, null);
		mainvg.addView(v);
	}
	
	private View getLoadingView1() {
		// An id of 0 means no id was configured, so the default R.id.loading1 inside the parent
		// view is used instead.
		return (loadingId1 == 0 ? parentView.findViewById(R.id.loading1): parentView.findViewById(loadingId1));
	}
	
	private View getLoadingView2() {
		return (loadingId2 == 0 ? parentView.findViewById(R.id.loading2): parentView.findViewById(loadingId2));
	}
	
	private View getMainVgView(){
		return (mainVgId == 0 ? parentView.findViewById(R.id.mainVG): parentView.findViewById(mainVgId));
	}

	/**
	 * Posted through the handler rather than changing the views directly, because the TimerTask
	 * that calls it runs on the Timer's own thread.
	 */
	private void loadStop() {
		mHandler.sendMessage(AppUtil.newMessage("stoploading", null));
	}
	
	@Override
	public boolean handleMessage(Message message) {
		final TextView loading1 = (TextView) getLoadingView1();
		final TextView loading2 = (TextView) getLoadingView2();
		AppMsgData msg = (AppMsgData) message.obj;
		final TimerTask task = new TimerTask() {
			public void run() {
				loadStop();
			}
		};
		try {
			//如果停止刷新
			if ("stoploading".equals(msg.getTag())){
				loading1.setVisibility(View.GONE);
				loading2.setVisibility(View.GONE);
			}
			//如果HTTP请求发生异常
			else if ("refresh_exception".equals(msg.getTag())) {
				// Clearing both flags lets goUpDown accept the next request after a failure.
				isUp = false;
				isDown = false;
				loading1.setText("刷新失败!");
				loading2.setText("刷新失败!");
				new Timer(true).schedule(task, 1000);
			}
			//HTTP请求返回后，处理返回的数据
			else if ("refresh_ok".equals(msg.getTag())){
				Object data = msg.getData();
				try {
					if (data instanceof String){
						loading1.setText("刷新完成");
						loading2.setText("刷新完成");
						String response = data.toString();
						onHttpResponse(response);
						JSONObject json = new JSONObject(response);
						String result = json.getString("result");
						if ("ok".equals(result)){
							JSONArray dataArray = json.getJSONArray("data");
							// Each item is inserted at index 0, so walking the array backwards
							// keeps the server's order: for [A,B,C], C goes in first, then B above
							// it, then A, which leaves A,B,C.
							if (isUp)
								for (int ii=dataArray.length()-1;ii>=0;ii--)
									try {
										processDataItem(dataArray.getJSONObject(ii));
									} catch (Exception e) {Log.d("fsbapp", Log.getStackTraceString(new Throwable(e)));}
							if (isDown)
								for (int ii=0;ii<dataArray.length();ii++)
									try {
									processDataItem(dataArray.getJSONObject(ii));
									} catch (Exception e) {Log.d("fsbapp", Log.getStackTraceString(new Throwable(e)));}
							// New sections can bring new images into view, so visibility is
							// checked again, and the sid bounds are rebuilt from the current list.
							resetImages();
							resetSid();
						}
						else {
							Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
						}
					}
					else if (data instanceof Exception){
						loading1.setText("刷新失败，请检查网络");
						loading2.setText("刷新失败，请检查网络");
					}
				} catch (Exception e) {
					Log.d("fsbapp", Log.getStackTraceString(new Throwable(e)));
					loading1.setText("刷新失败");
					loading2.setText("刷新失败");
				}
				new Timer(true).schedule(task, 1000);
				isUp = false;
				isDown = false;
			}
			else if ("HTTP_DOWNLOAD_TAG".equals(msg.getTag())) {
				KeyValuePair pair = (KeyValuePair) msg.getData();
				// The pair's key is the tag set in putImagePendding. If the view is gone or the
				// bytes do not decode, the result is dropped.
				ImageView image = (ImageView)parentView.findViewWithTag(pair.getKey());
				if (image != null) {
					byte[] bs = (byte[]) pair.getValue();
					Bitmap bmp = BitmapFactory.decodeByteArray(bs, 0, bs.length);
					if (bmp != null) {
						image.setImageBitmap(bmp);
						onUpdateImage(image);
					}
				}
			}
		} catch (Exception e) {
			Log.d("fsbapp", Log.getStackTraceString(new Throwable(e)));
		}
		return true;

	}
	
	private boolean isTop()
	{
		return (currentY==0);
	}
	
	private boolean isBottom()
	{
		// True once the visible window reaches the end of the scrollable content.
		return (currentY+getHeight()>=computeVerticalScrollRange());
	}
		
	private void resetImages()
	{
		int[] location = new int[2];
		this.getLocationOnScreen(location);
		int hh = getHeight();
		// yy1..yy2 is the scroll view's span on screen. An image counts as visible when its top
		// edge or its bottom edge falls inside that span.
		int yy1 = location[1];
		int yy2 = yy1+hh;
		for (Object key : imageUrls.keySet())
		{
			try {
				ImageView image = (ImageView)this.findViewWithTag(key);
				if (null != image) {
					image.getLocationOnScreen(location);
					int h = image.getHeight();
					int y1 = location[1];
					int y2 = y1+h;
					if ((y1>=yy1 && y1<=yy2) || (y2>=yy1 && y2<=yy2)) {
						// imageLoaded makes sure each visible tag is requested only once while it
						// stays on screen.
						if (null == imageLoaded.get(key))
						{
							downloader.putDownloadPendding(key, mHandler, imageUrls.get(key).toString());
							imageLoaded.put(key, key);
						}
					}
					else {
						// An off-screen image releases its bitmap and loses its marker, so it is
						// downloaded again when it scrolls back into view.
						image.setImageDrawable(null);
						imageLoaded.remove(key);
					}
				}
			} catch (Exception e) {
				Log.d("fsbapp", Log.getStackTraceString(new Throwable(e)));
			}
		}
	}
	
	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		currentY = t;
		resetImages();
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (event.getAction()==MotionEvent.ACTION_UP)
		{
			// A release needs a drag of more than 50 px: down while at the top fetches newer
			// items, up while at the bottom fetches older ones.
			if (touchY>0){
				if (event.getY()-touchY>50.0f && isTop())
				{
					goUpDown(0);
					touchY = -1;
				}
				else if (touchY-event.getY()>50.0f && isBottom()){
					goUpDown(1);
					touchY = -1;
				}
			}
		}else if (event.getAction()==MotionEvent.ACTION_DOWN){
			touchY = event.getY();
		}else if (event.getAction()==MotionEvent.ACTION_MOVE){
			if (touchY<0){
				touchY = event.getY();
			}
		}
		// Returning false leaves the event to ScrollView, so normal scrolling goes on.
		return false;		
	}
	
	private void goUpDown(int updown)
	{
		// Only one request may run at a time; the flags are cleared when the response or the error
		// is handled.
		if (isUp||isDown)
			return;
		long sid;
		if (updown==0)
			sid = first_sid;
		else sid = last_sid;
		UserInfo ui;
		try {
			ui = UserInfo.load(context);
		} catch (Exception e1) {
			Toast.makeText(context, "请注册或登录", Toast.LENGTH_SHORT).show();
			return;
		}
		String userid = ui.getUserId();
		String userkey = ui.getUserKey();
		try {
			String hostname = context.getString(R.string.fsb_app_host);	
			String random = AppUtil.getGUID();
			// 请求签名：用户ID、随机串、用户密钥拼接两遍后取md5
			String randomkey = userid + random + userkey + userid + random + userkey;
			randomkey = AppUtil.md5(randomkey.getBytes());
			if (updown==0)
			{
				TextView loading = (TextView) getLoadingView1();
				loading.setText("正在刷新 ...");
				loading.setVisibility(TextView.VISIBLE);
				isUp=true;
			}
			else if (updown==1) {
				TextView loading = (TextView) getLoadingView2();
				loading.setText("正在刷新 ...");
				loading.setVisibility(TextView.VISIBLE);
				isDown=true;
			}
			new HttpThread("refresh_ok",mHandler,hostname, httpPath,
				new String[]{"userid","random","randomkey","updown","sid"},
				new String[]{userid,random,randomkey,""+updown,""+sid},
				Integer.parseInt(context.getString(R.string.http_timeout_ms))
			).start();
		} catch (Exception e) {
			// Any failure while preparing the request, such as a non-numeric timeout string, goes
			// through the same path as an HTTP error.
			mHandler.sendMessage(AppUtil.newMessage("refresh_exception","系统错误"));
		}
	}

	private void processDataItem(JSONObject json) throws Exception
	{
		LayoutInflater inf = LayoutInflater.from(context);
		ViewGroup mainvg = (ViewGroup) getMainVgView();
		String data_sid = json.getString("data_sid");
		String data_iid = json.getString("data_iid");
		
		int iidCount = iidArray.size();
		View view;
		if (isUp)
		{
			// A maxViews of 0 turns eviction off. Otherwise, before prepending, the bottom section
			// is dropped once the limit is reached.
			if (maxViews > 0) {
				if (iidCount >= maxViews) {
					view = (View)viewMap.get(iidArray.get(iidCount-1));
					mainvg.removeView(view);
					sidArray.remove(iidCount-1);
					Object tiid = iidArray.remove(iidCount-1);
					viewMap.remove(tiid);
				}
			}
			view = (View)viewMap.get(data_iid);
			boolean isNew = false;
			if (view != null)
			{
				if (view != mainvg.getChildAt(0)) {
					mainvg.removeView(view);
					// remove(Object) removes the first element equal to the value, not an element
					// at an index.
					sidArray.remove(data_sid);
					iidArray.remove(data_iid);
					mainvg.addView(view, 0);
					sidArray.add(0,data_sid);
					iidArray.add(0,data_iid);				
				}
			} 
			else {
				// isNew is passed to setSectionView, so a reused view that is only moved to the
				// top is told that it was not freshly inflated.
				isNew = true;
				view = inf.inflate(sectionResId, null);
				mainvg.addView(view, 0);
				sidArray.add(0,data_sid);
				iidArray.add(0,data_iid);
				viewMap.put(data_iid,view);
			}
			setSectionView(view,isNew,json);
		}
		//如果刷新下面，追加
		else if (isDown)
		{
			if (maxViews > 0) {
				if (iidCount >= maxViews) {
					// When appending, the top section is evicted instead, which keeps the newest
					// end of the list bounded.
					view = (View)viewMap.get(iidArray.get(0));
					mainvg.removeView(view);
					sidArray.remove(0);
					Object tiid = iidArray.remove(0);
					viewMap.remove(tiid);
				}
			}
			view = inf.inflate(sectionResId, null);
			setSectionView(view,true,json);
			mainvg.addView(view);
			sidArray.add(data_sid);
			iidArray.add(data_iid);
			viewMap.put(data_iid,view);
		}
	}
		
	public abstract void setSectionView(View sectionView, boolean hasInited, JSONObject json);
	
	private void resetSid()
	{
		// first_sid becomes the largest sid and last_sid the smallest; for example, sids 105, 98
		// and 120 give 120 and 98. An empty list leaves both at 0.
		first_sid = 0;
		last_sid = 0;
		for (int ii=0;ii<sidArray.size();ii++) {
			long sid = Long.parseLong(sidArray.get(ii).toString());
			if (sid>first_sid)
				first_sid = sid;
			if (sid<last_sid || last_sid==0)
				last_sid = sid;
		}
	}
	
}
