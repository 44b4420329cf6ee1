/*
 * Lets the user join a treasure contest by writing a message to the opponent and picking up to
 * nine photos, then uploading both. The treasure id and score come from the launching intent.
 * HttpThreadPostUpload is given two paths and reports back through mHandler. The tag of each reply
 * decides between returning to the main list and showing an error.
 */
package cn.mirarel.app;

import android.annotation.SuppressLint;
import android.content.Context;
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
import cn.mirarel.app.util.HttpThreadPostUpload;

public class TreasureJoinActivity extends PhotoPluginActivity implements Handler.Callback{

	private String ownerid = null;
	private String score = null;
	
	/**
	 * Created with this activity as its callback on the thread that builds the activity, so upload
	 * results arrive in handleMessage.
	 */
	private Handler mHandler = new Handler(this);

	// 只允许上传9张图片
	private static final int showImageNumber = 9;

	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_treasure_join);
		
		
		GridView noScrollgridview = (GridView) findViewById(R.id.noScrollgridview);
		
		this.loadPhotoPlugin(noScrollgridview, showImageNumber);
		this.initOwnerView();
	}

	
	private void initOwnerView(){
		Bundle bundle = this.getIntent().getExtras();
		if(bundle != null){
			this.ownerid = bundle.getString("data_sid");
			this.score = bundle.getString("score");
			
			TextView scoreTextView = (TextView)findViewById(R.id.score);
			// The score is shown with 分 appended; nothing is set when the intent has no extras.
			scoreTextView.setText(this.score+"分");
		}
	}
	
	public void joinTreasure(View view) {
		EditText provocation = (EditText)findViewById(R.id.provocation);
		String content = provocation.getText().toString().trim();
		// Refreshes the selected photo set before its size is checked.
		updateTempSelectBitmap();
		// The text is checked before the photos, so only the first missing item is reported.
		if(content.length() == 0){
			 Toast.makeText(getApplicationContext(), "请输入写给对手的话", Toast.LENGTH_SHORT).show();
		}else if(getSelectBitmapSize() == 0){
			Toast.makeText(getApplicationContext(), "请上传宝贝图片", Toast.LENGTH_SHORT).show();
		}else{
			startLoading();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			
			try {
				final String url = "/fsb?action=photo_upload";
				final String url2 = "/fsb?action=treasure_accept";
				 
				final String[] names = {"treasureid","content"};
	            final String[] values = {this.ownerid,content};
	            new HttpThreadPostUpload(this, mHandler, url, url2 ,names, values,getTempSelectBitmap()).start();
	        } catch (Exception e) {
	            // A failure to start the thread is posted to the same handler as an error, so
	            // handleMessage still ends the loading and shows the message.
	            mHandler.sendMessage(AppUtil.newMessage(HttpThreadPostUpload.HTTP_TAG_ERR, "系统错误"));
	        }
		}
	}

	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
		if(keyCode == KeyEvent.KEYCODE_BACK){
			this.finish();
		}
		return false;
	}
	
	/**
	 * Opens the main screen on the treasure list layout with tab 0 selected.
	 */
	protected void toRunFragment(){
		Intent intent = new Intent(this,MainUIActivity.class);
		intent.putExtra("toViewId", R.layout.fragment_treasure_list);
		intent.putExtra("tabId", 0);
		startActivityForResult(intent, 200);
	}


	@Override
	public boolean handleMessage(Message message) {
		AppMsgData msg = (AppMsgData) message.obj;
		// Loading ends on every reply, whatever its tag; tags other than the two checked are
		// ignored.
		stopLoading();
		if(HttpThreadPostUpload.HTTP_TAG_OK.equals(msg.getTag())){
			toRunFragment();
			finish();
		}else if(HttpThreadPostUpload.HTTP_TAG_ERR.equals(msg.getTag())){
			Toast.makeText(getApplicationContext(), msg.getData()+"" , Toast.LENGTH_SHORT).show();
		}
		return true;
	}
}
