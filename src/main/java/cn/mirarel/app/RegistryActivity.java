/*
 * Runs the first registration step as two chained requests. doRegistryPost checks the username,
 * phone and password, then sends a "registry"-tagged check to user_notexists. When that reply is
 * "ok", handleMessage asks the server to send an SMS code. When the "smscode" reply is "ok", it
 * stores the three values in MyApp shared data under "registryactivity.*" and opens
 * RegistryPostActivity, which reads them back. Both replies come to handleMessage through
 * mHandler.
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

import org.json.JSONObject;

public class RegistryActivity extends Activity implements Handler.Callback {

	/**
	 * Created in onCreate and cleared in onDestroy.
	 */
	private Handler mHandler		= null;
	private LoadingDialog loading	= null;
	
	@Override
	public boolean handleMessage(Message m) {
		// The fields are read again on every reply, so whatever they hold when the reply arrives
		// is what gets sent and stored, not necessarily what was checked.
		String username		= ((EditText)findViewById(R.id.username)).getText().toString();
		String phone		= ((EditText)findViewById(R.id.phone)).getText().toString();
		String password		= ((EditText)findViewById(R.id.password)).getText().toString();
		AppMsgData msg = (AppMsgData)m.obj;
		try{
			if("registry".equals(msg.getTag())){
				// The dialog closes on the first reply. The SMS request that follows runs with no
				// dialog, so stopLoading in the smscode branch finds loading already null.
				stopLoading();        
				Object data = msg.getData();
		        if(data instanceof String){
		        	JSONObject json = new JSONObject((String)data);
		        	String result = json.getString("result");
		            if("ok".equals(result)){		       	        	
		            	String hostname = getString(R.string.fsb_app_host);
		            	// Only the phone number goes to the SMS request; the username and password
		            	// stay on the device until the next screen.
		            	new HttpThread(
								"smscode",
								mHandler,
								hostname, 
								"/fsb?action=smscode_send",
								new String[]{"phone"},
								new String[]{phone},
								Integer.parseInt(getString(R.string.http_timeout_ms)))
							.start(); 
		            }else{
		            	// A result other than "ok", such as the server's reason the user already
		            	// exists, is shown as the toast text.
		            	Toast.makeText(getApplicationContext(),result,Toast.LENGTH_SHORT).show();
		            }
		        }
		        
		        if(data instanceof Exception){
		        	Toast.makeText(getApplicationContext(),"系统错误",Toast.LENGTH_SHORT).show();	
		        }
		        
			}else if("smscode".equals(msg.getTag())){
				stopLoading();        
				Object data = msg.getData();
		        if(data instanceof String){
		        	JSONObject json = new JSONObject((String)data);
		        	String result = json.getString("result");
		            if("ok".equals(result)){		       	        	
		            	MyApp app = (MyApp)getApplication();

		            	// These keys must match the ones RegistryPostActivity.onCreate reads.
		            	app.putData("registryactivity.username", username);
		            	app.putData("registryactivity.phone", phone);
		            	app.putData("registryactivity.password", password);
		                ((MyApp)getApplication()).addClosedActivity(this);
		                startActivity(new Intent(this, RegistryPostActivity.class));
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
		setContentView(R.layout.activity_registry);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				back();
			}
		});
		mHandler = new Handler(this);
		// When the optional "thirdName" extra is present, it fills in the username field.
		String thirdName = getIntent().getStringExtra("thirdName");
		if(thirdName != null){
			EditText ed = (EditText)findViewById(R.id.username);
			ed.setText(thirdName);
		}
	}

	@Override
	public void onDestroy(){
		// Dismisses any dialog still showing before the window goes away, then clears the handler.
		if(loading != null){
			loading.dismiss();
			loading	= null;
		}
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

		// Home finishes the activity but does not return, so the call falls through to the
		// superclass result.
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
	
	public void doRegistryPost(View view){
		String username		= ((EditText)findViewById(R.id.username)).getText().toString();
		String phone		= ((EditText)findViewById(R.id.phone)).getText().toString();
		String password		= ((EditText)findViewById(R.id.password)).getText().toString();
		// Checks stop at the first failure; the password is only checked for being non-empty, and
		// a username is required.
		if(username == null || username.length() == 0){
			Toast.makeText(getApplicationContext(),"请输入用户名称",Toast.LENGTH_SHORT).show();
		}else if(!AppUtil.isMobileNO(phone)){
			Toast.makeText(getApplicationContext(),"手机号码不正确",Toast.LENGTH_SHORT).show();
		}else if(password == null || password.length() == 0){
			Toast.makeText(getApplicationContext(),"请输入密码",Toast.LENGTH_SHORT).show();
		}else{
			String hostname = getString(R.string.fsb_app_host);
		    startLoading();
			// This step checks only that the username and phone are free; the password is not
			// sent.
			new HttpThread(
					"registry",
					mHandler,
					hostname, 
					"/fsb?action=user_notexists",
					new String[]{"username","phone"},
					new String[]{username,phone},
					Integer.parseInt(getString(R.string.http_timeout_ms)))
				.start();
		}				
	}

}
