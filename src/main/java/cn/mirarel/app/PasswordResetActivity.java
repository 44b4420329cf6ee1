/*
 * Lets a user set a new password after the forgot-password step has stored a phone number and SMS
 * code in the application's shared data. onCreate reads those two values. doComplete checks the
 * two password fields, hashes the password with the phone number, and starts an HttpThread tagged
 * "resetpassword". Its reply comes back through mHandler to handleMessage on the UI thread, which
 * saves the returned user id and key and opens the main UI. The loading dialog stays up from the
 * moment the request starts until its reply arrives.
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
import android.widget.Toast;

import cn.mirarel.app.util.AppMsgData;
import cn.mirarel.app.util.AppUtil;
import cn.mirarel.app.util.HttpThread;
import cn.mirarel.app.util.UserInfo;

import org.json.JSONObject;

public class PasswordResetActivity extends Activity implements Handler.Callback {

	/**
	 * Created in onCreate with this activity as its callback, so replies posted by HttpThread are
	 * handled in handleMessage on the UI thread.
	 */
	private Handler mHandler		= null;
	/**
	 * Non-null only while a reset request is running; stopLoading dismisses it and clears it.
	 */
	private LoadingDialog loading	= null;
	private String phone			= null;
	private String smscode			= null;

	@Override
	public boolean handleMessage(Message m) {
		AppMsgData msg = (AppMsgData)m.obj;
		try{
			if("resetpassword".equals(msg.getTag())){
				// The dialog is dismissed before parsing, so it also closes when the JSON below
				// fails and the catch block runs.
				stopLoading();        
				Object data = msg.getData();
		        // The reply data is either the response body as a String or the Exception the
		        // request raised; each case is checked on its own.
		        if(data instanceof String){
		        	JSONObject json = new JSONObject((String)data);
		        	String result = json.getString("result");
		            if("ok".equals(result)){		       	        	
		                UserInfo ui = new UserInfo();
		                ui.setUserId(json.getString("userid"));
		                ui.setUserKey(json.getString("userkey"));
		                // The returned credentials are saved before the main UI starts, so that
		                // screen can already read them.
		                ui.save(this.getApplicationContext());
		                ((MyApp)getApplication()).addClosedActivity(this);
		                startActivity(new Intent(this, MainUIActivity.class));	             	                                      
		            }else{
		            	// Any result other than "ok" is shown to the user as the toast text,
		            	// unchanged.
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
		// The no-title feature has to be requested before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);  
		MyApp app = (MyApp)getApplication();
		// If getData returns null for either key, toString throws and creation fails, so the
		// earlier screen must store both values first.
		phone	= app.getData("forgotactivity.phone").toString();
		smscode	= app.getData("forgotactivity.smscode").toString();
		setContentView(R.layout.activity_password_reset);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				back();
			}
		});
		mHandler = new Handler(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.password_reset, menu);
		MenuItem item = menu.findItem(R.id.action_settings);
		// The settings item is inflated but hidden; if it is ever selected, onOptionsItemSelected
		// consumes it and does nothing.
		item.setVisible(false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if(id == android.R.id.home){
			finish();
			return true;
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
	
	public void doComplete(View view){
		String password		= ((EditText)findViewById(R.id.password)).getText().toString();
		String password2	= ((EditText)findViewById(R.id.password2)).getText().toString();
		// The checks run in order and stop at the first failure, which shows one toast and sends
		// nothing; the phone is checked even though the user did not type it on this screen.
		if(!AppUtil.isMobileNO(phone)){
			Toast.makeText(getApplicationContext(),"手机号码不正确",Toast.LENGTH_SHORT).show();
		}else if(password == null || password.length() == 0){
			Toast.makeText(getApplicationContext(),"请输入密码",Toast.LENGTH_SHORT).show();
		}else if(password2 == null || password2.length() == 0){
			Toast.makeText(getApplicationContext(),"请输入密码",Toast.LENGTH_SHORT).show();
		}else if(!password.equals(password2)){
			Toast.makeText(getApplicationContext(),"密码不匹配",Toast.LENGTH_SHORT).show();
		}else{
			String hostname		= getString(R.string.fsb_app_host);
			// The server receives a hash, never the raw password: for phone "13800000000" and
			// password "abc", the string hashed is "13800000000abc13800000000abc".
			String spassword	= phone + password + phone + password;
			// If hashing fails, the method returns before startLoading, so no dialog is left open.
			try{spassword		= AppUtil.md5(spassword.getBytes());}catch(Exception e){
				Toast.makeText(getApplicationContext(),"系统错误",Toast.LENGTH_SHORT).show();
				return;
			}
		    startLoading();
			// The timeout comes from a string resource; a non-numeric value would make parseInt
			// throw here, after the dialog is already showing.
			new HttpThread(
					"resetpassword",
					mHandler,
					hostname,
					"/fsb?action=user_resetpassword",
					new String[]{"phone","smscode","password"},
					new String[]{phone,smscode,spassword},
					Integer.parseInt(getString(R.string.http_timeout_ms)))
				.start();
		}						
	}

}
