/*
 * Lets the user pick topic categories by toggling buttons, then submits the choice to the server.
 * selectedTypes starts with every name in AppUtil.Topic_Name, so all start selected, and doSelect
 * toggles entries keyed by button text. doSelectOK builds a signed user_topictype_modify request.
 * The HttpThread reports back through mHandler into handleMessage, which registers this activity
 * as closed and opens MainUIActivity.
 */
package cn.mirarel.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import cn.mirarel.app.util.AppMsgData;
import cn.mirarel.app.util.AppUtil;
import cn.mirarel.app.util.HttpThread;
import cn.mirarel.app.util.UserInfo;

import java.util.HashMap;

public class TopicTypeMultiActivity extends Activity implements Handler.Callback {

	private Handler mHandler;
	/**
	 * Used as a set of selected category names; each key maps to itself.
	 */
	private HashMap selectedTypes = new HashMap();
	
	@Override
	public boolean handleMessage(Message msg) {
		AppMsgData am = (AppMsgData)msg.obj;
		// Only the modify response is acted on. Other tags are consumed with no action, since true
		// is always returned.
		if("user_topictype_modify".equals(am.getTag())) {
			((MyApp)getApplication()).addClosedActivity(this);
			Intent intent = new Intent(this, MainUIActivity.class);
			startActivity(intent);
		}
		return true;
	}
	
	private void back() {
		this.finish();
		Intent intent = new Intent(this, MainUIActivity.class);
		startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_topic_type_multi);
		
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				back();
			}
		});	
		
		findViewById(R.id.publish).setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				doSelectOK(v);
			}
		});	
				
		// Every category starts selected, so the first tap on a button deselects it.
		for(int ii = 0; ii < AppUtil.Topic_Name.length; ii++) {
			selectedTypes.put(AppUtil.Topic_Name[ii], AppUtil.Topic_Name[ii]);
		}
		// Messages from HttpThread are handled on the thread that created this Handler, here the
		// UI thread in onCreate.
		mHandler = new Handler(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true without inflating anything gives an empty options menu.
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
	
	public void doSelectOK(View v) {
		// The server call needs at least one typeid, so an empty selection only shows a prompt.
		if(selectedTypes.isEmpty()) {
			Toast.makeText(getApplicationContext(), "请选择感兴趣的话题分类", Toast.LENGTH_SHORT).show();    				
		} else {
	        //user_topictype_modify&userid=%s&random=%s&randomkey=%s&typeid=%d&typeid=%d&...
	        //每个typeid=${分类id}， 例如${分类id}=3， 则发送的typeid=3。
			UserInfo ui=null;
			try {
				ui = UserInfo.load(this.getApplicationContext());
			}  	
			catch (Exception e1){		    				    					
				// Failure to load stored credentials is treated as not logged in, and the request
				// is abandoned.
				Toast.makeText(getApplicationContext(), "请注册或登录", Toast.LENGTH_SHORT).show();    					
				return;
			}
	
			String userid = ui.getUserId();
			String userkey = ui.getUserKey();
			
            try
            {
                String hostname = getString(R.string.fsb_app_host);
    			int http_timeout_ms = Integer.parseInt(getString(R.string.http_timeout_ms));

    			// md5(userid+random+userkey+userid+random+userkey)
    			String random = AppUtil.getGUID();
    			// The signature is the MD5 of userid+random+userkey repeated twice. For userid
    			// "7", random "g" and key "k", the input is "7gk7gk". A fresh GUID for random
    			// makes each request's key different.
    			String randomkey = userid + random + userkey + userid + random + userkey;
    			randomkey = AppUtil.md5(randomkey.getBytes());

    			String path = "/fsb?action=user_topictype_modify&userid=" + userid + "&random="
    					+ random + "&randomkey=" + randomkey;

				// One typeid parameter is added for each selected name, in HashMap key order,
				// which is not the button order.
				Object[] keys = selectedTypes.keySet().toArray();
				for(int ii = 0; ii < keys.length; ii++) {
            		path += "&typeid="+AppUtil.getTopicIdByName(keys[ii].toString());
				}
    			 
    			new HttpThread("user_topictype_modify", mHandler, hostname, path, null, null, http_timeout_ms).start();            			
            }
            catch (Exception e) {
                Toast.makeText(getApplicationContext(), "系统错误", Toast.LENGTH_SHORT).show();    		
            }							
		}
	}
	
	/**
	 * Tapping a selected button turns it grey (#666666) and removes it; tapping an unselected one
	 * turns it orange (#ee774f) and adds it. The button text is the key and must match a name
	 * AppUtil can map to an id.
	 */
	public void doSelect(View v) {
		if(!(v instanceof Button))return;
		Button btn = (Button)v;
		String txt = btn.getText().toString();
		if(selectedTypes.get(txt) == null) {
			btn.setTextColor(Color.parseColor("#ee774f"));
			selectedTypes.put(txt, txt);
		} else {
			btn.setTextColor(Color.parseColor("#666666"));
			selectedTypes.remove(txt);
		}
	}
}
