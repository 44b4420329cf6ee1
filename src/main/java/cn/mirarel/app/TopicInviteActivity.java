/*
 * Searches users by name in a pull-to-refresh list backed by the user_search action. When a row is
 * tapped, it posts a topic_invite for the topicid extra and that row's data_sid. The search text
 * is added as the username parameter and the list is refreshed, both on create and on each
 * search-button press. The invite result returns through mHandler: "ok" shows a success toast and
 * closes the page, and any other result is shown as is.
 */
package cn.mirarel.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import cn.mirarel.app.adapter.HotFigureAdapter;
import cn.mirarel.app.plugin.recyclerview.RecyclerRefreshOnLoadActivity;
import cn.mirarel.app.plugin.recyclerview.adapter.MyBaseRecyclerAdapter;
import cn.mirarel.app.plugin.recyclerview.decoration.ListItemDecoration;
import cn.mirarel.app.plugin.recyclerview.view.SwipeRecyclerView;
import cn.mirarel.app.util.AppMsgData;
import cn.mirarel.app.util.HttpThread;

import org.json.JSONObject;

// 邀请用户回答话题：按名称查找用户，点选一位发出邀请
public class TopicInviteActivity extends RecyclerRefreshOnLoadActivity implements Handler.Callback {

	private Handler mHandler = new Handler(this);
	private String topicid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_topic_invite);
		topicid = getIntent().getStringExtra("topicid");
		SwipeRefreshLayout mSwipeRefreshWidget = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_widget);
		SwipeRecyclerView mRecyclerView = (SwipeRecyclerView) findViewById(android.R.id.list);
		HotFigureAdapter adapter = new HotFigureAdapter(this);
		adapter.setOnItemClickListener(new MyBaseRecyclerAdapter.OnItemClickListener() {
			@Override
			public void OnAdapterItemClickListener(View view, int position) {
				// data_sid is read with optString, so a row without it sends an empty user id.
				invite(getItem(position).optString("data_sid"));
			}
		});
		mRecyclerView.setAdapter(adapter);
		mRecyclerView.url = "/fsb?action=user_search";
		mRecyclerView.addItemDecoration(new ListItemDecoration(this, LinearLayoutManager.VERTICAL));
		initBaseData(mSwipeRefreshWidget, mRecyclerView, this);
		findViewById(R.id.search_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});
		search();
	}

	private void search() {
		// The text is trimmed, so a blank box searches with an empty username.
		addParameter("username", ((EditText) findViewById(R.id.search_content)).getText().toString().trim());
		onRefresh();
	}

	private void invite(String userid) {
		((MyApp) getApplication()).putData("selectedUser", userid);
		startLoading();
		// This constructor takes the activity and a path, not the host-plus-path form used at
		// login.
		new HttpThread(this, mHandler, "/fsb?action=topic_invite", new String[] { "topicid", "userid2" },
				new String[] { topicid, userid }).start();
	}

	@Override
	public boolean handleMessage(Message m) {
		stopLoading();
		try {
			// Null data, non-JSON data or a missing result all reach the catch, which shows the
			// network-timeout toast.
			String result = new JSONObject(((AppMsgData) m.obj).getData().toString()).getString("result");
			if ("ok".equals(result)) {
				Toast.makeText(getApplicationContext(), "邀请已发出", Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "网络连接超时，请检查网络", Toast.LENGTH_SHORT).show();
		}
		return true;
	}
}
