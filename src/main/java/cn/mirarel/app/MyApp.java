/*
 * Holds process-wide state. On create it gives CachedStorage the application context, initializes
 * the shared ImageLoader with defaults and creates the static wxapi. It also keeps a key-value map
 * for passing objects between pages, and a list of activities that closeActivities finishes when
 * the main screen opens.
 */
package cn.mirarel.app;

import android.app.Activity;
import android.app.Application;

import cn.mirarel.app.util.CachedStorage;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyApp extends Application {

	// 微信接口
	public static IWXAPI wxapi;

	// 页面之间传递的数据
	private Map<String, Object> data = new HashMap<String, Object>();
	// 进入主界面时关闭的页面
	private List<Activity> closedActivities = new ArrayList<Activity>();
	private boolean login = false;

	@Override
	public void onCreate() {
		super.onCreate();
		CachedStorage.setContext(this);
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		wxapi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
	}

	public void putData(String key, Object value) {
		data.put(key, value);
	}

	public Object getData(String key) {
		return data.get(key);
	}

	public Object removeData(String key) {
		return data.remove(key);
	}

	public void setLogin(boolean login) {
		this.login = login;
	}

	public void addClosedActivity(Activity activity) {
		closedActivities.add(activity);
	}

	public void closeActivities() {
		for (Activity activity : closedActivities) {
			activity.finish();
		}
		// Clearing after finishing drops the references, so the same activities are not finished
		// again on a later call.
		closedActivities.clear();
	}
}
