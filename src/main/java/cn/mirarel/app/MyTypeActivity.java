/*
 * Lets the user pick interest categories in a grid and saves the choice to the server. onCreate
 * starts two background requests, one for the user's current categories and one for all
 * categories. Their replies come back through the Handler to handleMessage, which tells them apart
 * by their what code. addUserType sends the selected ids only when at least three are chosen, and
 * the reply to that save closes the screen one second later.
 */
package cn.mirarel.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.Toast;

import cn.mirarel.app.adapter.MyTypeAdapter;
import cn.mirarel.app.util.AppMsgData;
import cn.mirarel.app.util.HttpThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择兴趣
 */
public class MyTypeActivity extends BaseActivity implements Callback {

	/**
	 * The three what codes let the one handleMessage method tell apart the replies to the
	 * all-types load, the user-types load and the save.
	 */
	private static final int ALL_TYPE_WHAT = 1001;
	private static final int USER_TYPE_WHAT = 2001;
	private static final int ADD_TYPE_WHAT = 3001;
	private Handler mHandler = null;
	private MyTypeAdapter myTypeAdapter = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_type);
		// Because the Handler is built on the main thread with this activity as its callback,
		// every reply is handled on the UI thread.
		mHandler = new Handler(this);
		myTypeAdapter = new MyTypeAdapter(this, true);
		GridView gridView = (GridView) findViewById(R.id.myGrid);
		gridView.setAdapter(myTypeAdapter);
		// The two loads run at the same time and their replies can arrive in either order. Each
		// fills a separate part of the adapter and refreshes it.
		loadUserType();
		loadAllType();
	}

	private void loadAllType() {
		String[] name = new String[]{};
		String[] value = new String[]{};
		String path = "/fsb?action=info_topic_type";
		new HttpThread(this, mHandler, path, name, value, ALL_TYPE_WHAT).start();
	}

	private void loadUserType() {
		String[] name = new String[]{};
		String[] value = new String[]{};
		String path = "/fsb?action=user_topictype_list";
		new HttpThread(this, mHandler, path, name, value, USER_TYPE_WHAT).start();
	}

	@Override
	public boolean handleMessage(Message message) {
		// Expects message.obj to be an AppMsgData whose data's text is a JSON object with a
		// "result" field.
		AppMsgData msg = (AppMsgData) message.obj;
		String object = msg.getData().toString();
		JSONArray jsonArray;
		try {
			JSONObject json = new JSONObject(object);
			String result = json.getString("result");
			// A result other than "ok" shows a toast but processing still goes on. A reply that
			// lacks the expected array then ends up in the catch below.
			if(!"ok".equals(result)) {
				Toast.makeText(getApplicationContext(), "系统出错", Toast.LENGTH_SHORT).show();
			}
			switch (message.what) {
			case ALL_TYPE_WHAT:
				jsonArray = json.getJSONArray("topic_types");
				loadAllTypeAdapterData(jsonArray);
				break;
			case USER_TYPE_WHAT:
				jsonArray = json.getJSONArray("data");
				loadUserTypeAdapterData(jsonArray);
				break;
			case ADD_TYPE_WHAT:
				// For the save reply only the loading indicator is stopped; the reply body is not
				// read.
				stopLoading();
				Timer timer = new Timer();
				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						finish();
					}
				};
				// Closes the activity about 1000 ms after the save reply arrives.
				timer.schedule(task, 1000);
				break;
			default:
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			stopLoading();
			Toast.makeText(getApplicationContext(), "系统出错", Toast.LENGTH_SHORT).show();
		}
		return false;
	}

	/**
	 * Builds a map from typeid to typename, which the adapter uses as the current selection. A bad
	 * entry stops the loop, and then the map is not passed on at all.
	 */
	private void loadUserTypeAdapterData(JSONArray jsonArray) {
		Map<String, String> map = new HashMap<String, String>();
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObj = jsonArray.getJSONObject(i);
				String key = jsonObj.getString("typeid");
				String value = jsonObj.getString("typename");
				map.put(key, value);
			}
			myTypeAdapter.setUserType(map);
			myTypeAdapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hands the adapter every category object as it is. If an element is not a JSON object,
	 * nothing is set.
	 */
	private void loadAllTypeAdapterData(JSONArray jsonArray) {
		List<JSONObject> mData = new ArrayList<JSONObject>();
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				mData.add(jsonObject);
			}
			myTypeAdapter.setAdapters(mData);
			myTypeAdapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void addUserType(View view) {
		// Requires at least three selected categories. With fewer, only a toast is shown and no
		// request is sent.
		if (myTypeAdapter.getUserType().size() >= 3) {
			startLoading();
			String[] name = new String[myTypeAdapter.getUserType().size()];
			String[] value = new String[myTypeAdapter.getUserType().size()];
			int i = 0;
			// Builds parallel arrays that repeat the parameter name "typeid" once per selected id.
			// For the ids 4, 7 and 9, name is three copies of "typeid" and value holds 4, 7 and 9
			// in the map's iteration order.
			for (String typeid : myTypeAdapter.getUserType().keySet()) {
				name[i] = "typeid";
				value[i] = typeid;
				i++;
			}
			String path = "/fsb?action=user_topictype_modify";
			new HttpThread(this, mHandler, path, name, value, ADD_TYPE_WHAT).start();
		} else {
			Toast.makeText(getApplicationContext(), "至少选择三项", Toast.LENGTH_SHORT).show();
		}
	}
}
