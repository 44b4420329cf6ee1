/*
 * Holds the list of JSONObject rows behind a SwipeRecyclerViewAdapter, keyed by each row's
 * "data_sid" string. dataChanged appends only rows whose sid is not yet in adapterMap, and
 * clearData empties both, so the list and the map move together. The other methods read or edit
 * rows by position or sid, and image loading is delegated to a DownLoader built from the context.
 */
package cn.mirarel.app.plugin.recyclerview.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import cn.mirarel.app.plugin.downloader.DownLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 基于RecyclerView的基类适配器
 *
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public abstract class MyBaseRecyclerAdapter extends SwipeRecyclerViewAdapter {

	protected Context context = null;

	/**
	 * Rows in the order they were appended, with adapterMap acting as the set of sids already
	 * present. setAdapters replaces this list only and leaves adapterMap as it was.
	 */
	protected List<JSONObject> adapters = new ArrayList<JSONObject>();

	protected Map<String, String> adapterMap = new HashMap<String, String>();

	private DownLoader downLoader = null;

	public MyBaseRecyclerAdapter(Context context) {
		this.context = context;
		downLoader = new DownLoader(context);
	}

	public MyBaseRecyclerAdapter(Context context, int options) {
		this.context = context;
		downLoader = new DownLoader(context, options);
	}

	public List<JSONObject> getAdapters() {
		return this.adapters;
	}

	public void setAdapters(List<JSONObject> adapters) {
		this.adapters = adapters;
	}

	/**
	 * 数据变更，按data_sid去重后追加
	 * 
	 * @param jsonArray
	 */
	public void dataChanged(JSONArray jsonArray) {

		try {

			// Example: adapterMap holds "a" and the array is [a, b, b]; only the first b is
			// appended. A row without "data_sid" throws, and since the catch is outside the loop,
			// the rows after it are skipped while the earlier ones stay.
			for (int i = 0; i < jsonArray.length(); i++) {

				JSONObject jsonObject = jsonArray.getJSONObject(i);

				String data_sid = jsonObject.getString("data_sid");

				if (!this.adapterMap.containsKey(data_sid)) {
					this.adapterMap.put(data_sid, data_sid);
					adapters.add(jsonObject);
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.i("MyBaseAdapter类", "执行dataChanged方法出错");
		}
	}

	public void clearData() {
		this.adapters.clear();
		this.adapterMap.clear();
	}

	/**
	 * Returns the last row's sid. It returns "-1" when the list is empty or the last row has no
	 * "data_sid".
	 */
	public String getLastSid() {
		try {
			if (adapters.size() > 0) {
				return adapters.get(adapters.size() - 1).getString("data_sid");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return "-1";
	}

	/**
	 * Returns "" when the row has no "data_sid". An out-of-range position throws from the list
	 * lookup.
	 */
	public String getDataSid(int position) {

		String data_sid = "";

		JSONObject jsonObject = (JSONObject) getItem(position);

		try {
			data_sid = jsonObject.getString("data_sid");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return data_sid;
	}

	/**
	 * Only the first row with a matching sid is changed, and only when the key already exists in
	 * it, so no new key is ever added.
	 */
	public void setJsonKeyValue(String data_sid, String key, String value) {

		try {

			for (JSONObject jsonObject : adapters) {

				if (data_sid.equals(jsonObject.getString("data_sid"))) {
					if (jsonObject.has(key))
						jsonObject.put(key, value);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int GetItemCount() {
		return adapters.size();
	}

	public Object getItem(int position) {
		return adapters.get(position);
	}

	/**
	 * The id is the row's current position, not derived from its sid.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	public void downLoadImagePendding(ImageView view, String url) {
		downLoader.downLoadImagePendding(view, url);
	}

	/**
	 * Null until setOnItemClickListener is called. Subclasses read it to report clicks.
	 */
	protected OnItemClickListener onItemClickListener;

	public interface OnItemClickListener {
		void OnAdapterItemClickListener(View v, int position);
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}
}
