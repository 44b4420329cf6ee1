/*
 * Runs the forgot-password screen, where the user proves they own a phone number before resetting
 * the password. sendSmscode checks the number, starts a 60-second countdown thread and sends an
 * HttpThread request tagged "smscode". doNext sends a second request tagged "smscode_check" with
 * the typed code. Both threads post their replies to mHandler, and handleMessage routes them by
 * tag on the main thread. When the check returns "ok", the phone number and code are stored in
 * MyApp and PasswordResetActivity is started.
 */
package cn.mirarel.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.mirarel.app.util.AppMsgData;
import cn.mirarel.app.util.AppUtil;
import cn.mirarel.app.util.HttpThread;

import org.json.JSONObject;

public class ForgotActivity extends Activity implements Handler.Callback{

	/**
	 * Created in onCreate and shared by the countdown thread and both HttpThreads, so sendSmscode
	 * and doNext depend on onCreate having run first.
	 */
	private Handler mHandler=null;
	private LoadingDialog loading=null;
	
	
	@Override
	public boolean handleMessage(Message message) {
		// The phone and code are read when the reply arrives, not when the request was sent, so
		// edits made while a request is in flight are what gets stored on success.
		Button btnSendSmscode=(Button)findViewById(R.id.sendSmscode);
		EditText edtPhone=(EditText)findViewById(R.id.phone);
		String phone=edtPhone.getText().toString();
		EditText edtSmscode=(EditText)findViewById(R.id.smscode);
		String smscode=edtSmscode.getText().toString();
		String result=null;
		JSONObject jo=null;
		
		
		AppMsgData msg=(AppMsgData)message.obj;
		
		try
		{
		
			// Countdown ticks carry the remaining seconds as a string, which replaces the button
			// label.
			if("sms_tick".equals(msg.getTag()))
			{
				btnSendSmscode.setText(msg.getData().toString());
			}
			else if("sms_tick_ok".equals(msg.getTag()))
			{
				btnSendSmscode.setEnabled(true);
				btnSendSmscode.setText("获取验证码");
			}
			else if("smscode".equals(msg.getTag()))
			{
				stopLoading();
				Object data=msg.getData();
				if(data instanceof String)
				{
					// A "result" of "ok" shows nothing; any other value is shown to the user as a
					// toast.
					jo=new JSONObject(data.toString());
					result=jo.getString("result");
					if(!"ok".equals(result)) 
					Toast.makeText(this.getApplicationContext(), result, Toast.LENGTH_SHORT).show();
				}
				if(data instanceof Exception)
				{
					Toast.makeText(this.getApplicationContext(), "系统错误", Toast.LENGTH_SHORT).show();
				}
				
			}
			else if("smscode_check".equals(msg.getTag()))
			{
				stopLoading();
				Object data=msg.getData();
				if(data instanceof String)
				{
					jo=new JSONObject(data.toString());
					result=jo.getString("result");
					if("ok".equals(result)){
						// Saves the phone and code under fixed keys in the application object,
						// where the next screen can read them.
						MyApp myApp=(MyApp)this.getApplication();
						myApp.putData("forgotactivity.phone", phone);
						myApp.putData("forgotactivity.smscode", smscode);
						
						((MyApp)this.getApplication()).addClosedActivity(this);
						Intent intent=new Intent(ForgotActivity.this,PasswordResetActivity.class);
						startActivity(intent);
					}else{
						Toast.makeText(this.getApplicationContext(), result, Toast.LENGTH_SHORT).show();
					}
				}
				if(data instanceof Exception)
				{
					Toast.makeText(this.getApplicationContext(), "系统错误", Toast.LENGTH_SHORT).show();
				}
				
			}
		}
		catch(Exception error)
		{
			// A reply with no "result" key or invalid JSON ends up here and is only logged, so the
			// user sees nothing.
			Log.d("fsbapp", Log.getStackTraceString(new Throwable(error)));
		}
		
		return true;
	}
	
	
	
	private void back()
	{
		finish();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		
		setContentView(R.layout.activity_forgot);
		//// back
		findViewById(R.id.back).setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						back();
					}
				});
		////// init
		mHandler=new Handler(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.forgot, menu);
		MenuItem menuItem=menu.findItem(R.id.action_settings);
		// The inflated menu keeps its settings item but never shows it.
		menuItem.setVisible(false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean result=true;
		
		
		// The home button closes the screen, and the hidden settings item is consumed with no
		// action.
		if (id == android.R.id.home) {
			this.finish();
		}else if(id==R.id.action_settings){
		
		}else{
			result=super.onOptionsItemSelected(item);
		}

		return result;
	}
	
	
	/**
	 * start loading
	 */
	public void startLoading()
	{
		// Each call makes a new dialog. stopLoading dismisses the current one and clears the
		// field, so a second stopLoading does nothing.
		loading=new LoadingDialog(this,"正在处理中",R.drawable.loading);
		loading.show();
	}
	
	public void stopLoading()
	{
		if(loading!=null)
		{
			loading.dismiss();
			loading=null;
		}
	}
	
	/**
	 * do send smscode
	 * @param v
	 */
	public void sendSmscode(View v)
	{
		EditText edtPhone=(EditText)findViewById(R.id.phone);
		String phone=edtPhone.getText().toString();
		
		if(!AppUtil.isMobileNO(phone))
		{
			Toast.makeText(this.getApplicationContext(), "手机号码不正确", Toast.LENGTH_SHORT).show();
			return;
		}
		
		final Button btnSendSmscode=(Button)findViewById(R.id.sendSmscode);
		// Disables the button before the countdown starts, so the code cannot be requested again
		// until the "sms_tick_ok" message enables it.
		btnSendSmscode.setEnabled(false);
		btnSendSmscode.setText("60");
		
		Thread th=new Thread()
				{
					public void run()
					{
						int tick=60;
						// Pre-decrement: the first tick after one second reports 59 and the last
						// reports 0, so 60 ticks are sent in about 60 seconds before
						// "sms_tick_ok".
						while((--tick)>=0){
							try
							{
								Thread.sleep(1000);
							}
							catch(Exception error)
							{}
							
							// The loop stops early if the handler field is null.
							if(mHandler==null)
								break;
							
							mHandler.sendMessage(
									AppUtil.newMessage("sms_tick", tick+""));
						}
						
						if(mHandler!=null)
						mHandler.sendMessage(
								AppUtil.newMessage("sms_tick_ok",null));
					}
				};
		th.start();
		
		startLoading();
		String host=this.getString(R.string.fsb_app_host);
		// The number is sent twice, under "phone" and under "userphone". The reply is tagged
		// "smscode", which stops the loading dialog.
		new HttpThread("smscode",mHandler,
				host,
				"/fsb?action=smscode_send",
				
				new String[]{
				"phone","userphone"
				},
				new String[]{
				phone,phone
				},
				Integer.parseInt(this.getString(R.string.http_timeout_ms))).start();
	}
	
	
	/**
	 * do next
	 * @param v
	 */
	public void doNext(View v)
	{
		EditText edtPhone=(EditText)findViewById(R.id.phone);
		String phone=edtPhone.getText().toString();
		EditText edtSmscode=(EditText)findViewById(R.id.smscode);
		String smscode=edtSmscode.getText().toString();
		
		if(!AppUtil.isMobileNO(phone))
		{
			Toast.makeText(this.getApplicationContext(), "手机号码不正确", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// An empty code is rejected here; its content is left for the server to check.
		if(smscode==null || smscode.length()==0)
		{
			Toast.makeText(this.getApplicationContext(), "验证码不正确", Toast.LENGTH_SHORT).show();
			return;
		}
		
		String host=this.getString(R.string.fsb_app_host);
		startLoading();
		
		
		// Sends phone, code and phone again as three parallel key/value pairs. The reply is
		// handled under "smscode_check".
		new HttpThread("smscode_check",
				mHandler,
				host,
				"/fsb?action=smscode_check",
				
				new String[]{
				"phone","smscode","userphone"
				},
				new String[]{
				phone,smscode,phone
				},
				Integer.parseInt(this.getString(R.string.http_timeout_ms))).start();
	}
}
