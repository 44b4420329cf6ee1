/*
 * An abstract activity that owns one BaseRefreshOnLoad. It forwards AutoListView refresh and load
 * callbacks, extra request parameters, item lookups and row launches to that helper. initBaseData
 * must run before any other method here, because each of them dereferences the helper.
 */
package cn.mirarel.app.util;

import android.content.Context;

import cn.mirarel.app.BaseActivity;
import cn.mirarel.app.adapter.MyBaseAdapter;

import org.json.JSONObject;

/**
 * 刷新的回调函数
 */
public abstract class RefreshOnLoadActivity extends BaseActivity implements AutoListView.OnRefreshListener,AutoListView.OnLoadListener{

	private BaseRefreshOnLoad baseRefreshOnLoad = null;
	
	/**
	 * 初始化AutoListView
	 */
	protected void initBaseData(AutoListView autoListView,MyBaseAdapter baseAdapter,Context context,String state){
		// Later calls are ignored, so the first list and adapter stay bound.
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
    	// A parameter stays in every later request, and adding the same key again replaces its
    	// value.
    	baseRefreshOnLoad.parameter.put(key, value);
    }
    
    /**
	 * 获取选项
	 * @param position
	 * @return
	 */
	public JSONObject getItem(int position){
		// The position goes straight to the adapter, so callers must remove any list-header offset
		// first.
		return (JSONObject)baseRefreshOnLoad.myBaseAdapter.getItem(position);
	}
	
}
