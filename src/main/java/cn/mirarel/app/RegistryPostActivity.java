/*
 * Runs the second registration step using the username, phone and password that RegistryActivity
 * stored in MyApp shared data. onCreate starts a background countdown that posts "sms_tick" every
 * second and "sms_tick_ok" at the end. doRegistry sends the stored values together with the SMS
 * code the user typed. All messages reach handleMessage through mHandler on the UI thread. On an
 * "ok" registry reply, the user id and key are saved and TopicTypeMultiActivity opens.
 */
package cn.mirarel.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.mirarel.app.util.AppMsgData;
import cn.mirarel.app.util.AppUtil;
import cn.mirarel.app.util.HttpThread;
import cn.mirarel.app.util.UserInfo;

import org.json.JSONObject;

public class RegistryPostActivity extends Activity implements Handler.Callback {
	
	private String username	= null;
	private String phone	= null;
	private String password	= null;
	private Handler mHandler		= null;
	private LoadingDialog loading	= null;
	
	@Override
	public boolean handleMessage(Message m) {
		// Looked up on each message because countdown ticks arrive once a second, not only for the
		// registry reply.
		TextView smstick = (TextView)findViewById(R.id.smstick);
		AppMsgData msg = (AppMsgData)m.obj;
		try{
			if("sms_tick".equals(msg.getTag())){
				// The data is the remaining seconds as a string: "59" about one second after
				// opening, down to "0" about sixty seconds in.
				smstick.setText(msg.getData().toString()+"秒后重新发送验证码");
			}else if("sms_tick_ok".equals(msg.getTag())){
				// Clears the countdown label once the countdown ends.
				smstick.setText("");
			}else if("registry".equals(msg.getTag())){
				stopLoading();        
				Object data = msg.getData();
		        if(data instanceof String){
		        	JSONObject json		= new JSONObject((String)data);
		        	String result = json.getString("result");
		            if("ok".equals(result)){		       	        	
		                UserInfo ui = new UserInfo();
		                ui.setUserId(json.getString("userid"));
		                ui.setUserKey(json.getString("userkey"));
		                ui.save(this.getApplicationContext());
		                ((MyApp)getApplication()).addClosedActivity(this);
		                startActivity(new Intent(this, TopicTypeMultiActivity.class));
		            }else{
		            	Toast.makeText(getApplicationContext(),result,Toast.LENGTH_SHORT).show();
		            }
		        }
		        
		        if(data instanceof Exception){
		        	Toast.makeText(getApplicationContext(),"系统错误",Toast.LENGTH_SHORT).show();	
		        }		        
			}
		}catch(Exception e){
			e.printStackTrace();
			Toast.makeText(getApplicationContext(),"系统错误",Toast.LENGTH_SHORT).show();
		}		
		return true;
	}
	
	private void back(){
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);  
		MyApp app = (MyApp)getApplication();
		// Any of these three throws on toString if getData returns null, so RegistryActivity must
		// have stored all three values first.
		username	= app.getData("registryactivity.username").toString();
		phone	= app.getData("registryactivity.phone").toString();
		password	= app.getData("registryactivity.password").toString();
		setContentView(R.layout.activity_registry_post);
		TextView comm = (TextView)findViewById(R.id.comment); 
		comm.setText("已发送验证码到"+phone);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				back();
			}
		});		
		mHandler = new Handler(this);
			
		// Counts down 60 seconds before a new SMS code may be requested
		new Thread(){
			@Override
			public void run(){				
				// Sixty ticks, 59 down to 0, each after a one-second sleep, then one final
				// "sms_tick_ok".
				int ii = 59;
				for(;ii>=0;ii--){
					try{
						// An interrupt is ignored and counting goes on.
						sleep(1000);
					}catch(Exception e){}
					// The field is copied once so the null check and the send use the same
					// reference; once onDestroy clears mHandler, the thread returns at its next
					// tick.
					Handler handler = mHandler;
					if(handler == null)
						return;
					handler.sendMessage(AppUtil.newMessage("sms_tick", String.valueOf(ii)));
				}
				// The final message is sent only if the activity has not been destroyed.
				Handler handler = mHandler;
				if(handler != null)
					handler.sendMessage(AppUtil.newMessage("sms_tick_ok", null));
			}
		}.start();

	}
	
	@Override
	public void onDestroy(){
		if(loading != null){
			loading.dismiss();
			loading	= null;
		}
		// Clearing the handler is what makes the countdown thread stop after its next sleep.
		mHandler = null;
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.registry, menu);
		MenuItem item = menu.findItem(R.id.action_settings);
		item.setVisible(false);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if(id == android.R.id.home){
			finish();
		}
		
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	public void startLoading(){
		loading = new LoadingDialog(this, "正在处理中", R.drawable.loading);
		loading.show();
	}
	
	public void stopLoading(){
		if(loading != null){
			loading.dismiss();
			loading = null;
		}
	}

	public void doRegistry(View view){
		String smscode		= ((EditText)findViewById(R.id.smscode)).getText().toString();
		// Only the SMS code comes from this screen; the other checks repeat the earlier screen's
		// checks on the stored values.
		if(username == null || username.length() == 0){
			Toast.makeText(getApplicationContext(),"请输入用户名称",Toast.LENGTH_SHORT).show();
		}else if(!AppUtil.isMobileNO(phone)){
			Toast.makeText(getApplicationContext(),"手机号码不正确",Toast.LENGTH_SHORT).show();
		}else if(smscode == null || smscode.length() == 0){
			Toast.makeText(getApplicationContext(),"验证码不正确",Toast.LENGTH_SHORT).show();
		}else if(password == null || password.length() == 0){
			Toast.makeText(getApplicationContext(),"请输入密码",Toast.LENGTH_SHORT).show();
		}else{
			String hostname	= getString(R.string.fsb_app_host);
			// Uses the same scheme as the password reset: the string phone+password+phone+password
			// is hashed, so the raw password is never sent.
			String spassword	= phone + password + phone + password;
			try{spassword = AppUtil.md5(spassword.getBytes());}catch(Exception e){
				Toast.makeText(getApplicationContext(),"系统错误",Toast.LENGTH_SHORT).show();
				return;
			}
		    startLoading();
			// The "registry" tag routes the reply to the matching branch of handleMessage.
			new HttpThread(
					"registry",
					mHandler,
					hostname, 
					"/fsb?action=user_registry",
					new String[]{"username","phone","password","smscode"},
					new String[]{username,phone,spassword,smscode},
					Integer.parseInt(getString(R.string.http_timeout_ms)))
				.start();
		}						
	}

}
