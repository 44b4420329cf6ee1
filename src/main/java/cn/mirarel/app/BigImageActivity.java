/*
 * Full-screen image viewer that pages through images passed in the Intent. The tag extra picks the
 * starting entry in imageKey, and imageUrl holds the matching URL at the same index. Each key
 * shown is queued on an HttpDownloader. Results come back through mHandler to handleMessage, which
 * decodes the bytes into the big image view. Horizontal swipes move to the neighbouring image, and
 * a tap closes the screen.
 */
package cn.mirarel.app;

import android.annotation.SuppressLint;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import cn.mirarel.app.util.AppMsgData;
import cn.mirarel.app.util.KeyValuePair;

import java.util.ArrayList;

@SuppressLint("ClickableViewAccessibility")
public class BigImageActivity extends Activity implements View.OnTouchListener, Handler.Callback{

	private Handler mHandler;	// 主消息队列
	
	private String tag;
	private ArrayList imageKey;
	private ArrayList imageUrl;	
	
	/**
	 * -1 means no gesture start is recorded. ACTION_DOWN, or the first MOVE without a start, sets
	 * it, and a completed swipe resets it.
	 */
	private float touchX = -1;
	
	// http下载管理器
	private HttpDownloader downloader;
	
	@Override
	public boolean handleMessage(Message msg) {
		byte[] b;
		ImageView iv;
		KeyValuePair kv;
		AppMsgData df = (AppMsgData) msg.obj;
		try {
			// The pair's key is not compared, so whichever download result arrives is shown. Bytes
			// that do not decode leave the old image in place.
			if("HTTP_DOWNLOAD_TAG".equals(df.getTag())){
				kv = ((KeyValuePair) df.getData());
				iv = (ImageView) findViewById(R.id.big_image);
				if(iv != null) {
					b = (byte[]) kv.getValue();
					Bitmap bp = BitmapFactory.decodeByteArray(b, 0, b.length);
					if(bp != null){
						iv.setImageBitmap(bp);
					}
					findViewById(R.id.LinearLayout1).invalidate();			
				}
			}
		} catch (Exception e) {
			Log.e("fsbapp",Log.getStackTraceString(new Throwable(e)));
		}
		return true;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int i;
		boolean flag = true;
		// On release, a move of more than 50 pixels to the right steps back one image and more
		// than 50 to the left steps forward. Any smaller move finishes the activity.
		if(event.getAction() ==  MotionEvent.ACTION_UP){
			if(touchX > 0){
				if(event.getX() - touchX > 50){ 
					try{
						i = this.imageKey.indexOf(tag);
						i--;
						// Example: with three keys and tag at index 0, a right swipe gives i = -1
						// and nothing is queued. A tag missing from the list gives -1, so a left
						// swipe lands on index 0.
						if(i <= this.imageKey.size()-1 && i >= 0){
							tag = this.imageKey.get(i).toString();
							downloader.putDownloadPendding(tag, mHandler,this.imageUrl.get(i).toString());					
						}
					} catch (Exception e){
						Log.e("fsbapp",Log.getStackTraceString(new Throwable(e)));
					}
					touchX = -1;						
				}else if(touchX - event.getX() > 50){
					try{
						i = this.imageKey.indexOf(tag);
						i++;
						if(i <= this.imageKey.size()-1 && i >= 0){
							tag = this.imageKey.get(i).toString();
							downloader.putDownloadPendding(tag, mHandler,this.imageUrl.get(i).toString());					
						}
					} catch (Exception e){
						Log.e("fsbapp",Log.getStackTraceString(new Throwable(e)));
					}
					touchX = -1;						
				}else{
					this.finish();
				}
			}
		} else if(event.getAction() ==  MotionEvent.ACTION_DOWN){
			touchX = event.getX();
		} else if(event.getAction() ==  MotionEvent.ACTION_MOVE){
			if(touchX < 0){
			   touchX = event.getX();
			}
		} else{
			// Returning false for other actions, such as cancel, leaves them to the view.
			flag = false;
		}
		return flag;
	}	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 显示无标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_big_image);
		
		mHandler = new Handler(this);
        
        ImageView imageview = (ImageView) findViewById(R.id.big_image);
		imageview.setOnTouchListener(this);
        try{
        	Intent intent = getIntent();
        	int i;
        	this.tag = intent.getStringExtra("tag");

        	this.imageKey = (ArrayList) intent.getSerializableExtra("imageKey");
        	this.imageUrl = (ArrayList) intent.getSerializableExtra("imageUrl");
        	
            // 读取http连接超时毫秒
            int http_timeout_ms = Integer.parseInt(getString(R.string.http_timeout_ms));
            //初始化http下载器
            downloader = new HttpDownloader(http_timeout_ms);
 
    		// If tag is absent, indexOf gives -1 and get throws. The catch logs it before
    		// downloader.start is reached.
    		i = this.imageKey.indexOf(this.tag);
    		downloader.putDownloadPendding(this.tag, mHandler,this.imageUrl.get(i).toString());
    		
    		downloader.start();
        }catch(Exception e){
			Log.e("fsbapp",Log.getStackTraceString(new Throwable(e)));
        }
	}

	@Override
	protected void onDestroy() {
		// Null if onCreate threw before the downloader was created, for example on a non-numeric
		// timeout string.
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
}
