/*
 * Lets the user post a treasure. onCreate loads the photo picker grid with up to nine images and
 * fetches user_profile to learn the remaining score. addTreasure checks the bonus score, the
 * message and the photos, then HttpThreadPostUpload uploads the photos and posts the form. Each
 * reply returns to handleMessage: OK closes the screen and opens the treasure list tab, ERR shows
 * its text, and any other tag is read as the profile reply.
 */
package cn.mirarel.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import cn.mirarel.app.plugin.photo.PhotoPluginActivity;
import cn.mirarel.app.util.AppMsgData;
import cn.mirarel.app.util.AppUtil;
import cn.mirarel.app.util.HttpThread;
import cn.mirarel.app.util.HttpThreadPostUpload;

import java.math.BigInteger;

import org.json.JSONObject;

@SuppressLint("InflateParams")
public class TreasureCreateActivity extends PhotoPluginActivity implements Handler.Callback {
	/** 可显示（上传）的图片数量*/
	private static final int showImageNumber = 9;	
	private Handler mHandler=new Handler(this);
	/**
	 * Remaining points from the profile reply; stays 0 until it arrives, so any positive bonus is
	 * refused before then.
	 */
	private int score = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_treasure_create);
		
		GridView noScrollgridview = (GridView) findViewById(R.id.noScrollgridview);
		loadPhotoPlugin(noScrollgridview, showImageNumber);
		
		loadData();
	}	
	
	public void addTreasure(View view) {
		
		EditText bonusIntegral = (EditText) findViewById(R.id.bonus_integral);
		String scoreStr = bonusIntegral.getText().toString().trim();
		
		EditText provocation = (EditText) findViewById(R.id.provocation);
		String content = provocation.getText().toString().trim();	
		
		// Copies the picker's selection so it can be counted and sent below.
		updateTempSelectBitmap();// copy数据
		
		//check
		if(scoreStr.length() == 0) {
			Toast.makeText(getApplicationContext(), "请输入奖金积分", Toast.LENGTH_SHORT).show();
		} else if(new BigInteger(scoreStr).compareTo(BigInteger.valueOf(score)) > 0) {
			Toast.makeText(getApplicationContext(), "奖金积分不能大于剩余积分", Toast.LENGTH_SHORT).show();
		} else if(content.length() == 0) {
			Toast.makeText(getApplicationContext(), "请输入写给对手的话", Toast.LENGTH_SHORT).show();
		} else if(getSelectBitmapSize()==0) {
			Toast.makeText(getApplicationContext(), "请上传宝贝图片", Toast.LENGTH_SHORT).show();
		} else {
			startLoading();
			InputMethodManager imm = (InputMethodManager) getSystemService(
		            INPUT_METHOD_SERVICE);
			 // Hides the soft keyboard before the upload starts.
			 imm.hideSoftInputFromWindow(view.getWindowToken(),0);//隐藏键盘
		    
			try{
				String uploadurl =  "/fsb?action=photo_upload";
				String posturl = "/fsb?action=treasure_post";
				new HttpThreadPostUpload(this, mHandler,
					uploadurl, posturl,
					new String[]{"score", "content"}, new String[]{ scoreStr, content},
					getTempSelectBitmap()).start();																		
			} catch(Exception e)
			{
				// A setup failure reuses the ERR tag so handleMessage shows 系统错误 the same way as
				// an upload error.
				mHandler.sendMessage(AppUtil.newMessage(HttpThreadPostUpload.HTTP_TAG_ERR, "系统错误"));
			}
		}		
	}
	
	private void loadData()
	{
		String[] names = new String[] {}; 
		String[] values = new String[] {}; 
		String path = "/fsb?action=user_profile";
		new HttpThread(this, mHandler,
				path, names, values).start();
	}
	
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
		}
		return false;
	}

	//to treasure list fragment
		protected void toWaitFragment()
		{
			Intent intent = new Intent(this, MainUIActivity.class);
			// Opens the main screen on tab 1 with the treasure list layout.
			intent.putExtra("toViewId", R.layout.fragment_treasure_list);
			intent.putExtra("tabId", 1);
			startActivity(intent);
		}	
			
		@Override
		public boolean handleMessage(Message message) {
			
			AppMsgData msg = (AppMsgData) message.obj;
				// Every reply, whatever its tag, dismisses the loading dialog first.
				stopLoading();
				
				if(HttpThreadPostUpload.HTTP_TAG_OK.equals(msg.getTag()))
				{
					finish();
					toWaitFragment();					
				} else if(HttpThreadPostUpload.HTTP_TAG_ERR.equals(msg.getTag()))
				{
					Toast.makeText(getApplicationContext(), ""+msg.getData(), Toast.LENGTH_SHORT).show();
				}else
				{
					// Any other tag is treated as the user_profile reply from loadData.
					loadHomeData(msg);		
				}		
			return true;
		}	
		private void loadHomeData(AppMsgData msg)
		{
			try {
				String json = msg.getData().toString();
				JSONObject root = new JSONObject(json);					
				TextView txt = (TextView) findViewById(R.id.score);
				if("ok".equals(root.getString("result")))
				{
					// A non-numeric score throws and shows 加载出错; a non-ok result leaves the score
					// and its text unchanged.
					score = Integer.valueOf(root.getString("score"));
					txt.setText(score +"分");	
				}
			} catch(Exception e)
			{
				Toast.makeText(getApplicationContext(), "加载出错", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		}
}
