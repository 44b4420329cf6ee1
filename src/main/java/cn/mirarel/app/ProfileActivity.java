/*
 * Shows and edits the current user's profile. onCreate binds the views and calls loadData, which
 * fetches the profile with what code LOAD_DATA. handleMessage passes that reply to initHomeInfo,
 * which fills in the name, signature, sex and avatar and starts a LocationListener that writes
 * into the location view. Tapping the image or the update button opens an image picker, and
 * onActivityResult keeps the chosen URI and shows it. upadteProfile checks the fields and posts
 * them with HttpThreadPostUpload, adding the avatar bitmap only when a new image was picked. Every
 * other message goes to updateHomeResult, which reopens the main UI on success.
 */
package cn.mirarel.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.mirarel.app.util.LocationListener;
import cn.mirarel.app.util.AppMsgData;
import cn.mirarel.app.util.AppUtil;
import cn.mirarel.app.util.HttpThread;
import cn.mirarel.app.util.HttpThreadPostUpload;
import cn.mirarel.app.util.RoundImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends BaseActivity implements View.OnClickListener,
		Handler.Callback {

	private EditText username 					= null;
	private EditText usersign					= null;
	private RoundImageView profileImg 	= null;
	private TextView sex							= null;
	private TextView location					= null;
	private ImageView seximage			= null;
	private Uri originalUri							= null;
	private Bitmap myBitmap;
	/**
	 * Built while the activity is constructed on the main thread, so it uses the main looper and
	 * calls back into handleMessage.
	 */
	protected Handler mHandler			= new Handler(this);
	/**
	 * Created only after the profile loads successfully; onDestroy stops it if it exists.
	 */
	private LocationListener listener 	= null;
	/**
	 * The what code that separates the profile-load reply from upload replies in handleMessage.
	 */
	private static final int LOAD_DATA = 10001;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_profile);
		username = (EditText) findViewById(R.id.user_name);
		usersign = (EditText) findViewById(R.id.user_sign);
		profileImg = ( RoundImageView) findViewById(R.id.profile_img);
		sex = (TextView) findViewById(R.id.sex);
		seximage = (ImageView) findViewById(R.id.sex_image);
		location = (TextView) findViewById(R.id.location);
		profileImg.setOnClickListener(this);
		findViewById(R.id.update_pro_img).setOnClickListener(this);
		findViewById(R.id.sex_linear).setOnClickListener(this);
		loadData();
		downLoaderListener();
	}
	
	private void loadData(){
		// Empty arrays: the profile request carries no parameters beyond the action in the path.
		String[] names 		= {};
		String[] values 	= {};
		String path= "/fsb?action=user_profile";
		new HttpThread(this,mHandler,path,names,values,LOAD_DATA).start();
	}
	
	@Override
	public boolean handleMessage(Message m) {
		AppMsgData msg = (AppMsgData) m.obj;
		String response = null;
		// Only LOAD_DATA is parsed as JSON; every other what value is treated as an upload result
		// and judged by its tag alone.
		switch(m.what){
			case LOAD_DATA:

				try {
					// If the data is an Exception, its toString text is not a JSON object, so the
					// JSONException branch reports it.
					response = msg.getData().toString();
					JSONObject json		= new JSONObject(response);
					initHomeInfo(json);
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(this,"系统出错",Toast.LENGTH_SHORT).show();
					return false;
				}
				break;
			default:
				updateHomeResult(msg.getTag());
		}
		return true;
	}
	
	protected void redirectView(){
    	Intent intent = new Intent(this,MainUIActivity.class);
    	intent.putExtra("toViewId", R.layout.activity_profile);
    	this.startActivityForResult(intent,200);
	}
	
	private void initHomeInfo(JSONObject json){
		try{
	        String result = json.getString("result");	        
	        if("ok".equals(result)){
	        	username.setText(json.getString("username"));
	        	usersign.setText(json.getString("usersign"));
	        	// A missing or non-integer "sex" throws into the catch below, leaving the fields
	        	// already set in place.
	        	int sexValue = json.getInt("sex");
	        	this.setProfileSex(sexValue);
	        	downLoadImagePendding(profileImg,json.getString("userimage"));
	            listener = new LocationListener(this,location);
	            listener.startListener();
	        	// Moves the cursor to the end of the loaded username, so editing continues after
	        	// the existing text.
	        	Editable text = username.getText();      
	            Selection.setSelection(text, text.length()); 
	        }else{
				Toast.makeText(this,"加载出错",Toast.LENGTH_SHORT).show();
	        }
		}catch(Exception e){
			e.printStackTrace();
			Toast.makeText(this,"加载出错",Toast.LENGTH_SHORT).show();
		}
	}
	
	private void setProfileSex(int sexValue){
    	// Only 1 shows the male icon and label; any other value, including 2 or 0, shows the
    	// female one. Bounds are set to the drawable's minimum size.
    	if(sexValue == 1){
    		Drawable drawable = getResources().getDrawable(R.drawable.e2_ico_man);
    		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
    		seximage.setImageDrawable(drawable);
    		sex.setText("男");
    	}else{
    		Drawable drawable = getResources().getDrawable(R.drawable.e2_ico_women);
    		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
    		seximage.setImageDrawable(drawable);
    		sex.setText("女");
    	}
	}

	@Override
	protected void onDestroy() {
		if(listener != null){
			listener.stopListener();
		}
		super.onDestroy();
	}

	public void upadteProfile(View view) {		
		String userSign 			= usersign.getText().toString().trim();
        String sexStr 	= sex.getText().toString().trim();
        String locationStr 		= location.getText().toString();
        String usernameStr 		= username.getText().toString();
        
    	// The username is not trimmed, so spaces count toward its 1 to 8 characters; the signature
    	// is trimmed before its 24-character limit is checked.
    	if(usernameStr.length() == 0){
			Toast.makeText(this.getApplicationContext(),"用户名不能为空", Toast.LENGTH_SHORT).show();	
    	}else if(usernameStr.length() > 8){
			Toast.makeText(this.getApplicationContext(),"用户名长度不能大于8个字符", Toast.LENGTH_SHORT).show();	
    	}else if(userSign.length() > 24){
			Toast.makeText(this.getApplicationContext(),"个人签名长度不得大于24个字符", Toast.LENGTH_SHORT).show();	
    	}else{
	        // Turns the displayed label back into the code used by setProfileSex: the male label
	        // sends "1" and any other text sends "2".
	        if("男".equals(sexStr))
	        	sexStr = "1";
	        else
	        	sexStr = "2";
	        
	    	// Dismissed in updateHomeResult when the upload thread reports back.
	    	startLoading();
	        try{
	            String uploadUrl	 	= "/fsb?action=photo_upload";
	            String path= "/fsb?action=user_modify";
				String[] names 		= {"username","usersign","sex","location"};
				String[] values 	= {usernameStr,userSign,sexStr,locationStr};
				// The image goes to the upload path and the text fields to the modify path;
				// "userimage" names the image part, and the bitmap list may be empty.
				new HttpThreadPostUpload(this,mHandler,uploadUrl,path,names,values,getBitmapList(),"userimage").start();            
	        }catch (Exception e) {
	            // If building or starting the thread fails, an error-tagged message is posted
	            // through mHandler, so the normal reply path reports the failure.
	            mHandler.sendMessage(AppUtil.newMessage(HttpThreadPostUpload.HTTP_TAG_ERR, "系统错误"));
	        }
    	}
	}
	
	private void updateHomeResult(String tag){
		stopLoading();
        // Only HTTP_TAG_OK counts as success; success reopens the main UI and closes this screen.
        if(HttpThreadPostUpload.HTTP_TAG_OK.equals(tag)){
        	redirectView();
        	finish();
        }else{
			Toast.makeText(this,"系统出错",Toast.LENGTH_SHORT).show();
        }
	}
	
    private List<Bitmap> getBitmapList() {
    	List<Bitmap> list = new ArrayList<Bitmap>();
    	// A bitmap is added only after the user picks an image; otherwise the list is empty and
    	// the current avatar is not uploaded again. The cast assumes the view holds a
    	// BitmapDrawable.
    	if(originalUri != null)
    	{
	        myBitmap = ((BitmapDrawable)profileImg.getDrawable()).getBitmap();
	        list.add(myBitmap);
    	}
		return list;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			// Both the update button and the image itself open the same picker with request code
			// 2001.
			case R.id.update_pro_img:
				Intent getImage = new Intent(Intent.ACTION_GET_CONTENT);
				getImage.setType("image/*");
				getImage.putExtra("return-data", true);
				startActivityForResult(getImage, 2001);
				break;
			case R.id.profile_img:
				Intent getImage1 = new Intent(Intent.ACTION_GET_CONTENT);
				getImage1.setType("image/*");
				getImage1.putExtra("return-data", true);
				startActivityForResult(getImage1, 2001);
				break;
			case R.id.sex_linear:
				String str = sex.getText().toString();
				// Toggles the label: if the female label is showing it switches to 1 (male),
				// otherwise to 2 (female).
				int sex = 2;
				if("女".equals(str)){
	        		sex = 1;
				}
				setProfileSex(sex);
				break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 2001:
				// data is null when the picker is cancelled, and the previous URI is kept;
				// resultCode is not checked.
				if (data != null) {
		        	originalUri = data.getData();
		            ImageLoader.getInstance().displayImage(originalUri.toString(), profileImg);
				}
			break;
			default:
				break;
		}
	}

}
