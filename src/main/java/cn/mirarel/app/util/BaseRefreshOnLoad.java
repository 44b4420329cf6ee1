/*
 * Fetches pages of JSON rows over HTTP for an AutoListView and merges them into its adapter.
 * onRefresh or onLoad records the mode in handState and builds the request from the shared
 * parameter map. HttpThread then posts the reply to mHandler, and handleMessage parses it and
 * calls changedData. changedData ends the list's refresh or load indicator, clears the adapter
 * only on a successful refresh, appends the new rows and reports the outcome. Callers add extra
 * request keys to the parameter map through addParameter.
 */
package cn.mirarel.app.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.mirarel.app.adapter.MyBaseAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据的刷新和加载
 */
public class BaseRefreshOnLoad implements Handler.Callback {

	private AutoListView autoListView = null;
	
	private Handler mHandler = null;   
	
	protected MyBaseAdapter myBaseAdapter = null;//继承了BaseAdapter的适配器
	
	private Context mContext = null;
	
	/**
	 * 0 means refresh and 1 means load more; a reply is handled by whichever mode was set last.
	 */
	private int handState = 0;
	
	/**
	 * Sent as the "state" parameter on every request; it stays empty unless the four-argument
	 * constructor is used.
	 */
	protected String  state = "";

	/**
	 * 参数
	 */
	protected Map<String,String> parameter = new HashMap<String, String>();
	
	public BaseRefreshOnLoad(AutoListView autoListView,MyBaseAdapter myBaseAdapter,Context context) {
		this.autoListView = autoListView;
		this.mContext = context;
		this.myBaseAdapter = myBaseAdapter;
		// The Handler is bound to the constructing thread's looper, so handleMessage runs on that
		// thread.
		mHandler = new Handler(this);
	}

	public BaseRefreshOnLoad(AutoListView autoListView,MyBaseAdapter myBaseAdapter,Context context,String state) {
		this.autoListView = autoListView;
		this.mContext = context;
		this.myBaseAdapter = myBaseAdapter;
		this.state = state;
		mHandler = new Handler(this);
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// An Exception payload means the request failed; anything else is treated as the JSON
		// reply text.
		AppMsgData appMsgData = (AppMsgData)msg.obj;
		Object data = appMsgData.getData();
		if(data instanceof Exception){
			changedData(null,3);
			Toast.makeText(mContext, "网络连接超时，请检查网络",Toast.LENGTH_SHORT).show();
		}
		else{
			try{
				JSONObject json = new JSONObject(data.toString());
				String result = json.getString("result");
				if("ok".equals(result)){
					JSONArray dataJsonArray = json.getJSONArray("data");
					changedData(dataJsonArray, 1);
				}
				else{
					changedData(null,2);
					Toast.makeText(mContext, "加载数据失败",Toast.LENGTH_SHORT).show();
				}
			}
			catch(JSONException e){
				e.printStackTrace();
				changedData(null,2);
				Toast.makeText(mContext, "加载数据失败",Toast.LENGTH_SHORT).show();
			}
		}
		// Returning false lets the Handler's own handleMessage run after this one.
		return false;
	}
	 
	/**
	 * 获取新的数据之后改变数据
	 * @param dataJsonArray
	 */
	private void changedData(JSONArray dataJsonArray,final int state) {
		//执行回调函数
		int resultSize = 0;
		// Status codes passed in are 1 for success, 2 for a server or parse failure and 3 for a
		// network error; on a failed refresh the old rows stay.
		switch(handState){
			case 0:
				autoListView.onRefreshComplete();
				if(state == 1){
					myBaseAdapter.clearData();
				}
				break;
			case 1:
				autoListView.onLoadComplete();
				break;
			default:break;
		}
		// A null or empty array adds nothing and reports a result size of 0.
		if(dataJsonArray != null && dataJsonArray.length() != 0){
			myBaseAdapter.dataChanged(dataJsonArray);
			resultSize = dataJsonArray.length();
		} 
		autoListView.setResultSize(state, resultSize, handState);
		myBaseAdapter.notifyDataSetChanged();
	}

	
	public void onLoad() {
		handState = 1;
		fragmentListViewByPageData();
	}

	public void onRefresh() {
		handState = 0;
		fragmentListViewByPageData();
	}
	
	/**
	 * 刷新或加载数据，分页
	 */
	protected void fragmentListViewByPageData(){  
		
		parameter.put("state",state);
		// A refresh sends sid "-1"; load more sends the adapter's last sid, for example the sid of
		// the last row shown.
		parameter.put("sid",handState==0?"-1":myBaseAdapter.getLastSid());
		parameter.put("updown",handState+"");
		
		String[] keys = new String[parameter.size()];
		String[] values = new String[parameter.size()];
		
		int i=0;
		
		 // Flattens the map so keys[i] pairs with values[i], in the map's iteration order.
		 for (String key : parameter.keySet()) {  
			 keys[i] = key;
			 values[i++] = parameter.get(key);
		 }  
		//执行异步任务
		new HttpThread(mContext,mHandler,autoListView.url,keys,values).start();//获取数据的链接
	}
	
	protected void startActivity(int position,Class<?> cls) {
		Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // The target receives the adapter's sid under "data_sid" and is started without waiting
        // for a result.
        bundle.putString("data_sid", myBaseAdapter.getDataSid(position));
        intent.putExtras(bundle);
        intent.setClass(mContext, cls);
        mContext.startActivity(intent);
    }

}
