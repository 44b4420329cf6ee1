/*
 * Collects an album name and photos through the PhotoPluginActivity grid, validates them, and
 * uploads them with HttpThreadPostUpload. With no extras it creates a new album via album_add.
 * When launched with ablumName and ablumId, it locks the name field and appends the photos via
 * album_photo_add. addPhotoAlbum starts the loading indicator; handleMessage stops it, then either
 * finishes with result 1001 or toasts the error text.
 */
package cn.mirarel.app;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import cn.mirarel.app.plugin.photo.PhotoPluginActivity;
import cn.mirarel.app.util.AppMsgData;
import cn.mirarel.app.util.AppUtil;
import cn.mirarel.app.util.HttpThreadPostUpload;

public class MyPhotoAlbumAddActivity extends PhotoPluginActivity implements Handler.Callback {
	/**
	 * Photo count passed to loadPhotoPlugin together with the grid.
	 */
	private static final int showImageNumber = 9;
	private Handler mHandler = new Handler(this);
	private String albumName,albumId;
	
	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_photo_album_add);
		
		GridView noScrollgridview = (GridView) findViewById(R.id.noScrollgridview);
		this.loadPhotoPlugin(noScrollgridview, showImageNumber);
		
		Bundle bundle = getIntent().getExtras();
		
		// A bundle means append mode: the existing name is shown greyed out and cannot be edited.
		if(bundle != null){
			albumName = bundle.getString("ablumName");
			albumId = bundle.getString("ablumId");
			EditText editText = (EditText) findViewById(R.id.photo_name);
			editText.setEnabled(false);
			editText.setText(albumName);
			editText.setTextColor(Color.parseColor("#999999"));
		}
	}
	
	/**
	 * 添加相册照片
	 * @param view
	 */
	public void addPhotoAlbum(View view){
		EditText editText = (EditText) findViewById(R.id.photo_name);
		String albumname = editText.getText().toString().trim();
		
		// Called ahead of the photo-count checks below, which read getSelectBitmapSize.
		this.updateTempSelectBitmap();
		// The checks run in order: the trimmed name must be non-empty and at most 15 characters
		// (16 is rejected), then there must be at least one photo and at least 3.
		if(albumname.length() == 0){
			Toast.makeText(this.getApplicationContext(), "请输入相册名称", Toast.LENGTH_SHORT).show();
		}else if(albumname.length() >15){
			Toast.makeText(this.getApplicationContext(), "相册名称不能大于15个字", Toast.LENGTH_SHORT).show();
		}else if(this.getSelectBitmapSize() == 0){
			Toast.makeText(this.getApplicationContext(), "请上传相册照片", Toast.LENGTH_SHORT).show();
		}else if(this.getSelectBitmapSize() < 3){
			Toast.makeText(this.getApplicationContext(), "相册至少要上传三张图片", Toast.LENGTH_SHORT).show();
		}else{
			startLoading();
			try {
				// Both values null, as when no extras were given, selects new-album creation keyed
				// by the typed name.
				if(albumId == null && albumName == null){
					String url = "/fsb?action=photo_upload";
					String actionUrl = "/fsb?action=album_add";
					String[] name = new String[]{"albumname"};
					String[] value = new String[]{albumname};
					new HttpThreadPostUpload(this, mHandler,url, actionUrl,name,value, this.getTempSelectBitmap(), "addr").start();
				}else{
					String url = "/fsb?action=photo_upload";
					String actionUrl = "/fsb?action=album_photo_add";
					String[] name = new String[]{"albumid"};
					String[] value = new String[]{albumId};
					new HttpThreadPostUpload(this, mHandler,url, actionUrl,name,value, this.getTempSelectBitmap(), "addr").start();
				}
				
			} catch (Exception e) {
				// The failure is routed through the same handler, so handleMessage stops the
				// loading indicator and toasts "系统错误".
				mHandler.sendMessage(AppUtil.newMessage(HttpThreadPostUpload.HTTP_TAG_ERR, "系统错误"));
			}
		}
	}
	
	private int RESULT_BACK = 2001;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back stores result 2001 and finishes; the callers react to their request code 1001, not
		// to this result. false is returned for every key.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			setResult(RESULT_BACK, getIntent());
			finish();
		}
		return false;
	}

	@Override
	public boolean handleMessage(Message msg) {
		AppMsgData messageData = (AppMsgData) msg.obj;
		// Loading stops whatever the tag is; only the OK tag closes the screen with result 1001.
		this.stopLoading();
		if(HttpThreadPostUpload.HTTP_TAG_OK.equals(messageData.getTag())){
			setResult(1001, getIntent());
			finish();
		}else if(HttpThreadPostUpload.HTTP_TAG_ERR.equals(messageData.getTag())){
			Toast.makeText(this.getApplicationContext(), ""+messageData.getData(), Toast.LENGTH_SHORT).show();
		}
		return true;
	}
}
