/*
 * The Fragment counterpart of the activity base. It owns one BaseRefreshOnLoad and forwards
 * refresh and load callbacks, parameters, item lookups and launches to it, after initBaseData has
 * created it. It adds a setup that can turn off load-more, a launch that waits for a result, and
 * access to the adapter's row list.
 */
package cn.mirarel.app.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import cn.mirarel.app.adapter.MyBaseAdapter;

import java.util.List;

import org.json.JSONObject;

/**
 * 刷新 加载回调函数
 */
public class RefreshOnLoadFragment extends Fragment implements AutoListView.OnRefreshListener,AutoListView.OnLoadListener{
	
	private BaseRefreshOnLoad baseRefreshOnLoad = null;
	
	/**
	 * 初始化AutoListView
	 */
	protected void initBaseData(AutoListView autoListView,MyBaseAdapter baseAdapter,Context context,String state){
		if(baseRefreshOnLoad == null){
			autoListView.setOnRefreshListener(this);
			autoListView.setOnLoadListener(this);
			baseRefreshOnLoad = new BaseRefreshOnLoad(autoListView, baseAdapter, context,state);
		}
	}
	
	/**
	 * 初始化AutoListView
	 */
	protected void initBaseData(AutoListView autoListView,MyBaseAdapter baseAdapter,Context context){
		if(baseRefreshOnLoad == null){
			autoListView.setOnRefreshListener(this);
			autoListView.setOnLoadListener(this);
			baseRefreshOnLoad = new BaseRefreshOnLoad(autoListView, baseAdapter, context);
		}
	}
	
	/**
	 * 初始化AutoListView
	 */
	protected void initBaseData(AutoListView autoListView,MyBaseAdapter baseAdapter,Context context,boolean isLoad){
		// With isLoad false, no load listener is set and load-more is turned off, leaving only
		// refresh.
		if(baseRefreshOnLoad == null){
			autoListView.setOnRefreshListener(this);
			if(isLoad){
				autoListView.setOnLoadListener(this);
			}
			else{
				autoListView.setLoadEnable(false);
			}
			// This setup has no state argument, so the "state" request parameter stays empty.
			baseRefreshOnLoad = new BaseRefreshOnLoad(autoListView, baseAdapter, context);
		}
	}

	@Override
	public void onLoad() {
		baseRefreshOnLoad.onLoad();
	}

	@Override
	public void onRefresh() {
		baseRefreshOnLoad.onRefresh();
	}
	
    protected void startActivity(int position,Class<?> cls) {
    	baseRefreshOnLoad.startActivity(position,cls);
    }
    
    /**
     * 添加一个参数
     * @param key
     * @param value
     */
    public void addParameter(String key,String value){
    	baseRefreshOnLoad.parameter.put(key, value);
    }
    
    /**
	 * 获取选项
	 * @param position
	 * @return
	 */
	public JSONObject getItem(int position){
		return (JSONObject)baseRefreshOnLoad.myBaseAdapter.getItem(position);
	}
	
	/**
	 * Sends the adapter's sid under "data_sid" and launches through the fragment, so the result
	 * comes back to this fragment's onActivityResult.
	 */
	public void startActivityForResult(int position,int requestCode,Class<?> cls) {
	    Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("data_sid", baseRefreshOnLoad.myBaseAdapter.getDataSid(position));
        intent.putExtras(bundle);
	    // getContext must be called while the fragment is attached.
	    intent.setClass(this.getContext(), cls);
	    this.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * 获取当前的列表
	 * @return
	 */
	public List<JSONObject> getAdapters(){
		// Returns whatever list the adapter's getAdapters returns, with rows in the same order as
		// the list.
		return baseRefreshOnLoad.myBaseAdapter.getAdapters();
	}
	
}
