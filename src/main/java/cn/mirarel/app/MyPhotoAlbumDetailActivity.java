/*
 * Shows one album's photos in a grid, loaded from album_photo_list using the album id from the
 * launching Intent. The listing (code 1001) and the deletion (code 2001) both run on HttpThread
 * and return to handleMessage through mHandler. handleMessage stops the loading indicator and
 * routes the parsed JSON to loadMessage or deleteMessage. The owner, marked by a userId key in the
 * extras, can open a popup to continue uploading in MyPhotoAlbumAddActivity. The owner can also
 * enter a selection mode whose deletePhotoIdMap drives a delete request, which must leave at least
 * 3 photos. Returning from the upload screen reloads the grid.
 */
package cn.mirarel.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.mirarel.app.adapter.MyPhotoAlbumAdapter;
import cn.mirarel.app.adapter.MyPhotoAlbumDetailAdapter;
import cn.mirarel.app.util.AppMsgData;
import cn.mirarel.app.util.HttpThread;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class MyPhotoAlbumDetailActivity extends BaseActivity implements MyPhotoAlbumAdapter.OnShowItemClickListener,Handler.Callback {
    /**
     * Read from the extras; albumId goes into the list and delete requests, and both values are
     * forwarded to the upload screen.
     */
    private String albumId,albumName;
    protected GridView gridView;
	private Handler mHandler = new Handler(this);
	private MyPhotoAlbumDetailAdapter myPhotoAlbumDetailAdapter = null;
	private LinearLayout optItem = null;			//管理删除外层View
	/**
	 * Created lazily on the first settings tap and then reused.
	 */
	private PopupWindow mPopupWindow = null;
	private RelativeLayout popView = null;
	
	/**
	 * 是否是属于自己的相册。
	 * 只有在个人中心的相册能对照片进行添加，删除等操作
	 */
	private boolean isOwnerUser = true;
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_photo_album_detail);
        
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
        	albumName = bundle.getString("ablumName");
        	albumId = bundle.getString("ablumId");
        	// Only the key's presence marks ownership; MyPhotoAlbumActivity adds it only when
        	// showing the user's own albums.
        	if(!bundle.containsKey("userId")){
        		isOwnerUser = false;
        	}
        }
        
        gridView = (GridView) findViewById(R.id.gridview);
        myPhotoAlbumDetailAdapter = new MyPhotoAlbumDetailAdapter(this);
        myPhotoAlbumDetailAdapter.setOnShowItemClickListener(this);
        gridView.setAdapter(myPhotoAlbumDetailAdapter);
        TextView title = (TextView) findViewById(R.id.tv_title_lh);
        title.setText(albumName);

        // initView runs before loadData so optItem and the listeners exist before any reply
        // arrives.
        initView();
        loadData();
    }
    
    private void initView(){
    	popView = (RelativeLayout)this.getLayoutInflater().inflate(R.layout.activity_my_album_photo_seting, null);
		
    	final Button settingBtn = (Button) findViewById(R.id.btn_right_lh);
		
    	settingBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mPopupWindow == null){
				  	mPopupWindow = new PopupWindow(popView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		    		mPopupWindow.setBackgroundDrawable(new ColorDrawable(0x000000));
		    	}
			  	mPopupWindow.setOutsideTouchable(true);
			  	// Dropped 18 pixels below the settings button.
			  	mPopupWindow.showAsDropDown(settingBtn, 0, 18);
			}
		});

        Button addButton = (Button) popView.findViewById(R.id.add_album);
        // Reuses the album popup layout, relabelling its add button as "继续上传".
        addButton.setText("继续上传");
        addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				continueUpload();
				mPopupWindow.dismiss();
			}
		});
        
		Button deleteButton = (Button) popView.findViewById(R.id.delete_album);
		deleteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showOpt();
						mPopupWindow.dismiss();
					}
		});
		
		// Hiding the button keeps non-owners out of both popup actions.
		if(!isOwnerUser){
			settingBtn.setVisibility(View.GONE);
		}
		
		//删除菜单
		optItem = (LinearLayout) findViewById(R.id.opt_item);
		// Kept hidden until showOpt enters selection mode.
		optItem.setVisibility(View.GONE);
		// 控件点击事件
		View.OnClickListener onClickListener = new OnClickListenerImpl();
		optItem.findViewById(R.id.cancel).setOnClickListener(onClickListener);
		optItem.findViewById(R.id.delete).setOnClickListener(onClickListener);
    }
    
	/**
	 * 查看图片和删除图片的回调方法
	 */
	@Override
	public boolean handleMessage(Message msg) {
		AppMsgData messageData = (AppMsgData) msg.obj;
    	Object object = messageData.getData();
    	// Loading stops before parsing, for both reply codes. A JSON parse failure is only logged,
    	// with no toast.
    	stopLoading();
    	String data = object.toString();
    	JSONObject json;
		try {
			json = new JSONObject(data);
	    	switch (msg.what) {
	    	// 1001 and 2001 match the codes passed by loadData and deletePhotos.
	    	case 1001:		loadMessage(json);		break;
	    	case 2001:	deleteMessage(json);	break;
			default:
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	//==============================私有方法==========================================================
	
	/**
	 * 删除照片
	 */
	private void deletePhotos() {
		if(myPhotoAlbumDetailAdapter.deletePhotoIdMap.size() == 0){
			Toast.makeText(this.getApplicationContext(), "请选择删除的照片", Toast.LENGTH_SHORT).show();
		}else{
			// At least 3 photos must remain. For example, with 5 photos, selecting 2 is allowed (3
			// left), but selecting 3 is refused (2 left).
			if(myPhotoAlbumDetailAdapter.getCount() -myPhotoAlbumDetailAdapter.deletePhotoIdMap.size() >= 3){
				String path = "/fsb?action=album_photo_delete";
				// One extra slot holds the album id after the photo ids; for example, 2 selected
				// photos give name [photoid, photoid, albumid].
				String[] name = new String[myPhotoAlbumDetailAdapter.deletePhotoIdMap.size()+1];
				String[] value = new String[myPhotoAlbumDetailAdapter.deletePhotoIdMap.size()+1];
				
				int i = 0;
				for(String s:myPhotoAlbumDetailAdapter.deletePhotoIdMap.keySet()){
					name[i] = "photoid";
					value[i] = s;
					i++;
				}
				
				// The index equal to the selection count is the last slot.
				name[myPhotoAlbumDetailAdapter.deletePhotoIdMap.size()] = "albumid";
				value[myPhotoAlbumDetailAdapter.deletePhotoIdMap.size()] = albumId;
				
				new HttpThread(this, mHandler, path,name,value, 2001).start();
				
			}else{
				Toast.makeText(this.getApplicationContext(), "删除剩余的照片不能少于3张", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
    /**
     * 显示小菜单
     */
	private void showOpt(){
		optItem.setVisibility(View.VISIBLE);
		// setShowChoose precedes notifyDataSetChanged so the rebound cells show their choose
		// state.
		myPhotoAlbumDetailAdapter.setShowChoose(true);
		myPhotoAlbumDetailAdapter.notifyDataSetChanged();
	}
    
	/**
	 * 加载所有的相册图片
	 */
    private void loadData() {
    	startLoading();
		String path = "/fsb?action=album_photo_list";
		// sid and updown are always sent as "0", so every reload requests the same list.
		String[] name = new String[]{"albumid","sid","updown"};
		String[] value = new String[]{albumId,"0","0"};
		new HttpThread(this, mHandler, path, name,value, 1001).start();
	}
    
    /**
     * 加载相册图片
     * @param json
     */
	private void loadMessage(JSONObject json){
    	try {
			String result = json.getString("result");
			if("ok".equals(result)){
				JSONArray jsonArray = json.getJSONArray("data");
				// clearData runs first so the reply replaces the grid's contents instead of adding
				// to them.
				myPhotoAlbumDetailAdapter.clearData();
				myPhotoAlbumDetailAdapter.dataChanged(jsonArray);
				myPhotoAlbumDetailAdapter.notifyDataSetChanged();
			}else{
				Toast.makeText(this, "加载数据失败", Toast.LENGTH_SHORT).show();
			}
			
		} catch (JSONException e) {
			Toast.makeText(this, "加载数据失败", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
    }
    
    /**
     * 删除照片
     * @param json
     */
    private void deleteMessage(JSONObject json) {
		try {
			String result = json.getString("result");
			if("ok".equals(result)){
				LinearLayout opt_item = (LinearLayout) findViewById(R.id.opt_item);
				opt_item.setVisibility(View.GONE);
				
				//重新刷新数据
				myPhotoAlbumDetailAdapter.setShowChoose(false);
				myPhotoAlbumDetailAdapter.deletePhotoIdMap.clear();
				loadData();
			}else{
				Toast.makeText(this.getApplicationContext(), "删除照片出错", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this.getApplicationContext(), "删除照片出错", Toast.LENGTH_SHORT).show();
		}
	}

    /**
     * 继续上传照片
     */
	private void continueUpload(){
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// These keys are what MyPhotoAlbumAddActivity reads; a non-null bundle puts it into append
		// mode.
		bundle.putString("ablumName", albumName);
		bundle.putString("ablumId", albumId);
		intent.putExtras(bundle);
		intent.setClass(this, MyPhotoAlbumAddActivity.class);
		startActivityForResult(intent, 1001);
	}
    
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data) {
		// resultCode is ignored, so leaving the upload screen by back (result 2001) also reloads.
		switch (requestCode) {
		case 1001:
			this.loadData();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onShowItemClick() {
		TextView delete = (TextView)findViewById(R.id.delete);
		// Called back by the adapter; for example, 3 selected photos relabel the button "删除(3)".
		if(myPhotoAlbumDetailAdapter.deletePhotoIdMap.size() == 0){
			delete.setText("删除");
		}else{
			delete.setText("删除("+myPhotoAlbumDetailAdapter.deletePhotoIdMap.size()+")");
		}
	}
	//=============================私有类====================================================
	
	/**
	 * 控件触发点击事件
	 * 
	 */
	private class OnClickListenerImpl implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.cancel:
				LinearLayout opt_item = (LinearLayout) findViewById(R.id.opt_item);
				opt_item.setVisibility(View.GONE);
				// Cancel leaves selection mode but keeps deletePhotoIdMap; only a successful
				// delete clears it.
				myPhotoAlbumDetailAdapter.setShowChoose(false);
				myPhotoAlbumDetailAdapter.notifyDataSetChanged();
				break;
			case R.id.delete: 		
				deletePhotos();	
				break;
			default:
				break;
			}
		}
	}
}
