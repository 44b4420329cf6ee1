/*
 * Shows a pull-to-refresh list of albums fetched from album_list. These are the current user's
 * albums, or another user's when the launching Intent carries extras with ownerid. Tapping a row
 * opens MyPhotoAlbumDetailActivity. For the owner, a popup menu either starts
 * MyPhotoAlbumAddActivity or switches the adapter into a selection mode, whose checkedAlbums map
 * feeds a batch album_delete request. The reply comes back through mHandler to handleMessage,
 * which parses the JSON and, for code 2001, resets the selection and refreshes. Both child screens
 * are started with request code 1001, and a return with that code reloads the list.
 */
package cn.mirarel.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.mirarel.app.adapter.MyPhotoAlbumAdapter;
import cn.mirarel.app.plugin.recyclerview.RecyclerRefreshOnLoadActivity;
import cn.mirarel.app.plugin.recyclerview.adapter.MyBaseRecyclerAdapter;
import cn.mirarel.app.plugin.recyclerview.view.SwipeRecyclerView;
import cn.mirarel.app.util.AppMsgData;
import cn.mirarel.app.util.HttpThread;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的相册
 *
 */
@SuppressLint({ "NewApi", "InflateParams" })
public class MyPhotoAlbumActivity extends RecyclerRefreshOnLoadActivity implements MyPhotoAlbumAdapter.OnShowItemClickListener,Handler.Callback{
 	// Set to this in onCreate; read later by the add-album Intent and by the HttpThread in
 	// deleteAlbums.
 	private Context mContext = null;
 	// Built with this activity as its callback, so messages sent to it are handled by
 	// handleMessage.
 	private Handler mHandler = new Handler(this);
 	private MyPhotoAlbumAdapter myBaseAdapter = null;
	// Created lazily on the first settings tap and reused afterwards. The add and delete listeners
	// dismiss it, which works because those buttons can only be pressed while it is showing.
	private PopupWindow mPopupWindow = null;
	private RelativeLayout popView = null;
	
	/**
	 * 是否是属于自己的相册。
	 * 只有在个人中心的相册能对相册进行新增，删除等
	 */
	private boolean isOwnerUser = true;
 	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_photo_album);
		
		SwipeRefreshLayout mSwipeRefreshWidget = (SwipeRefreshLayout) this.findViewById(R.id.swipe_refresh_widget);
		SwipeRecyclerView mRecyclerView = (SwipeRecyclerView)findViewById(android.R.id.list);
		
		myBaseAdapter = new MyPhotoAlbumAdapter(this);
		myBaseAdapter.setOnItemClickListener(new OnItemClickListenerImpl());
		myBaseAdapter.setOnShowItemClickListener(this);
		
		mRecyclerView.setAdapter(myBaseAdapter);
		mRecyclerView.url = "/fsb?action=album_list";
		initBaseData(mSwipeRefreshWidget,mRecyclerView,this,true);

		mContext = this;
		Bundle extras = getIntent().getExtras();
		// Extras mean another user's albums are shown: the title becomes username plus "的相册",
		// userid2 filters the request, and owner-only controls are left inactive.
		if(extras!=null){

			
			String ownerid = extras.getString("ownerid");
			String username = extras.getString("username");
			
			TextView topic = (TextView) findViewById(R.id.my_photo_album);
			this.findViewById(R.id.noShowPopopWind).setVisibility(View.VISIBLE);
			topic.setText(username+"的相册");
			
			// Added after initBaseData but before the onRefresh at the end of onCreate, so the
			// first request already carries userid2.
			this.addParameter("userid2",ownerid);
			isOwnerUser = false;
		}
		
		// The selection bar's cancel and delete buttons get listeners only for the owner.
		if(isOwnerUser){
			View.OnClickListener onClickListener = new OnClickListenerImpl();
			//控件事件
			this.findViewById(R.id.cancel).setOnClickListener(onClickListener);
			this.findViewById(R.id.delete).setOnClickListener(onClickListener);
		}
		
		initView();
		this.onRefresh();

	}
	
    /**
     * 初始化视图控件
     */
    private void initView() {
    	// Inflated once without a parent; its add_album and delete_album buttons are wired below
    	// before any PopupWindow wraps it.
    	popView = (RelativeLayout)this.getLayoutInflater().inflate(R.layout.activity_my_album_photo_seting, null);
		
    	final ImageView settingBtn = (ImageView) findViewById(R.id.showPopupWindows);
    	settingBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mPopupWindow == null){
				  	mPopupWindow = new PopupWindow(popView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		    		// 0x000000 has alpha 0, so the popup background is fully transparent.
		    		mPopupWindow.setBackgroundDrawable(new ColorDrawable(0x000000));
		    	}
			  	mPopupWindow.setOutsideTouchable(true);
			  	mPopupWindow.showAsDropDown(settingBtn, 0, 0);
			}
		});

        Button addButton = (Button) popView.findViewById(R.id.add_album);
        addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mContext,MyPhotoAlbumAddActivity.class);
				// Request code 1001 is the one onActivityResult answers by refreshing the list.
				startActivityForResult(intent,1001);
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
		
		// Without the settings button a non-owner can never open the popup, so add and delete stay
		// unreachable.
		if(!isOwnerUser){
			settingBtn.setVisibility(View.GONE);
		}
    }

    @Override
	public boolean handleMessage(Message msg) {
    	AppMsgData messageData = (AppMsgData) msg.obj;
    	Object object = messageData.getData();
    	// Every reply is parsed as JSON before dispatch; a malformed body shows "加载出错" and nothing
    	// else happens.
    	String data = object.toString();
    	JSONObject json ;
    	try {
			json = new JSONObject(data);
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(this.getApplicationContext(), "加载出错", Toast.LENGTH_SHORT).show();
			return false;
		}
    	switch (msg.what) {
    	// 2001 is the code deleteAlbums hands to HttpThread.
    	case 2001:		deleteMessage(json);	break;
		default:
			break;
		}
		return false;
	}
    
    /**
     * 删除相册
     * @param json
     */
    private void deleteMessage(JSONObject json) {
		try {
			String result = json.getString("result");
			// Only a result of "ok" counts as success. Any other value, or a missing key that
			// makes getString throw, shows the delete error toast.
			if("ok".equals(result)){
				LinearLayout opt_item = (LinearLayout) findViewById(R.id.opt_item);
				opt_item.setVisibility(View.GONE);
				
				//重新刷新数据
				myBaseAdapter.isShow = false;
				myBaseAdapter.checkedAlbums.clear();
				this.onRefresh();
			}else{
				Toast.makeText(this.getApplicationContext(), "删除相册出错", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this.getApplicationContext(), "删除相册出错", Toast.LENGTH_SHORT).show();
		}
	}
    
	/**
	 * 跳转到相册
	 * @param jsonObject
	 */
	private void toPagerImageActivity(JSONObject jsonObject) {
		String albumName;
		try {
			
			albumName = jsonObject.getString("albumname");
			String albumId = jsonObject.getString("data_sid");
			
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("ablumName", albumName);
			bundle.putString("ablumId", albumId);
			// Only the presence of userId matters, because MyPhotoAlbumDetailActivity tests
			// containsKey and ignores the value.
			if(isOwnerUser){
				bundle.putString("userId", "1");
			}
			intent.putExtras(bundle);
			intent.setClass(this, MyPhotoAlbumDetailActivity.class);
			startActivityForResult(intent, 1001);
			
		} catch (JSONException e) {
			Toast.makeText(this.getApplicationContext(), "查看相册异常", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}
	
	@Override
	public void onShowItemClick() {
		TextView delete = (TextView)findViewById(R.id.delete);
		// Called back by the adapter when the selection changes; for example, two checked albums
		// relabel the button "删除(2)".
		if(myBaseAdapter.checkedAlbums.size() == 0){
			delete.setText("删除");
		}else{
			delete.setText("删除("+myBaseAdapter.checkedAlbums.size()+")");
		}
	}
	
	//=============================私有类====================================================
	private class OnItemClickListenerImpl implements MyBaseRecyclerAdapter.OnItemClickListener{
		@Override
		public void OnAdapterItemClickListener(View view, int position) {
			try {
				// getItem comes from the base class; any exception from the lookup or the
				// navigation is only logged.
				JSONObject jsonObject = getItem(position);
				toPagerImageActivity(jsonObject);				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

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
				// Cancel leaves selection mode but keeps checkedAlbums; only a successful delete
				// clears it.
				myBaseAdapter.isShow = false;
				
				myBaseAdapter.notifyDataSetChanged();
				break;
			case R.id.delete:		deleteAlbums();	break;
			default:break;
			}
		}
		
	}
	
    /**
     * 删除相册
     */
    private void deleteAlbums(){
    	// With nothing checked, only a toast appears and no request is sent.
    	if(myBaseAdapter.checkedAlbums.size() != 0){
			String[] name = new String[myBaseAdapter.checkedAlbums.size()];
			String[] value = new String[myBaseAdapter.checkedAlbums.size()];
			int i = 0;
			// Each checked id becomes its own albumids pair. For example, two ids give name
			// [albumids, albumids] and value [id1, id2], in the map's key order.
			for(String albumId:myBaseAdapter.checkedAlbums.keySet()){
				name[i] = "albumids";
				value[i] =albumId;
				i++;
			}
			String path = "/fsb?action=album_delete";
			new HttpThread(mContext, mHandler, path, name, value, 2001).start();
		}else{
			Toast.makeText(this.getApplicationContext(), "请选择删除的相册", Toast.LENGTH_SHORT).show();
		}
    }
    
	private void showOpt() {
		LinearLayout opt_item = (LinearLayout) findViewById(R.id.opt_item);
		opt_item.setVisibility(View.VISIBLE);
		// isShow is set before notifyDataSetChanged so the rebound rows show their selection
		// controls.
		myBaseAdapter.isShow = true;
		myBaseAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data) {
		// resultCode is ignored, so the add screen's back-key result (2001) also triggers a
		// reload.
		switch (requestCode) {
		case 1001:
			this.onRefresh();
			break;
		default:
			break;
		}
	}
}
