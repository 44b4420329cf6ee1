/*
 * Base ListView adapter that keeps rows as JSONObjects in the adapters list, with adapterMap
 * recording each row's data_sid so that adding the same rows again never duplicates them.
 * Subclasses bind views from adapters and load pictures through the shared DownLoader. getLastSid
 * and getDataSid read sids back out of the stored rows.
 */
package cn.mirarel.app.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.mirarel.app.plugin.downloader.DownLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public abstract class MyBaseAdapter extends BaseAdapter {
	protected Context context = null;
	/**
	 * List order is display order; getCount and getItem read this list directly.
	 */
	protected List<JSONObject> adapters = new ArrayList<JSONObject>();
	/**
	 * Used as a set of the data_sid values already in adapters; setAdapters replaces the list but
	 * leaves this map unchanged.
	 */
	protected Map<String, String> adapterMap = new HashMap<String, String>();
	private DownLoader downLoader = null;

	public MyBaseAdapter(Context context) {
		this.context = context;
		downLoader = new DownLoader(context);
	}

	public MyBaseAdapter(Context context, int options) {
		this.context = context;
		downLoader = new DownLoader(context);
	}

	public List<JSONObject> getAdapters() {
		return adapters;
	}

	public void setAdapters(List<JSONObject> adapters) {
		this.adapters = adapters;
	}

	/**
	 * Appends only rows whose data_sid has not been seen, so the first copy wins. It does not
	 * notify the view, and a row without data_sid stops the loop while the rows added before it
	 * stay.
	 */
	public void dataChanged(JSONArray jsonArray) {
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				String data_sid = jsonObject.getString("data_sid");
				if (!adapterMap.containsKey(data_sid)) {
					adapterMap.put(data_sid, data_sid);
					adapters.add(jsonObject);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("MyBaseAdapter类", "执行dataChanged方法出错");
		}

	}

	public void clearData() {
		adapters.clear();
		adapterMap.clear();
	}

	/**
	 * Returns "-1" when the list is empty or when the last row has no data_sid.
	 */
	public String getLastSid() {
		try {
			if (adapters.size() > 0) {
				return adapters.get( adapters.size() - 1).getString("data_sid");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "-1";
	}

	public String getDataSid(int position) {
		String dataSid = "";
		// Reads the row one before position, so position 1 maps to the first row.
		JSONObject item = (JSONObject) getItem(position - 1);
		try {
			dataSid = item.getString("data_sid");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return dataSid;
	}

	/**
	 * Changes only the first row with a matching data_sid, and only if that row already has the
	 * key; the search stops at that row either way.
	 */
	public void setJsonKeyValue(String sid, String key, String value) {
		try {
			for (JSONObject jsonObject : adapters) {
				if (sid.equals(jsonObject.getString("data_sid"))) {
					if (jsonObject.has(key)) {
						jsonObject.put(key, value);
					}
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getCount() {
		return adapters.size();
	}

	@Override
	public Object getItem(int position) {
		return adapters.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void downLoadImagePendding(ImageView imageView,String url){
		downLoader.downLoadImagePendding(imageView,url);
	}
	
}
