/*
 * Shows a pull-to-refresh list of a user's topics and opens a topic's detail screen when a row is
 * tapped. In onCreate the adapter, the request path, the optional "userid2" parameter and the add
 * button are all set up before onRefresh makes the first load. A tap on a row passes that row's
 * "data_iid" on as "topicid".
 */
package cn.mirarel.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.mirarel.app.adapter.TopicAdapter;
import cn.mirarel.app.plugin.recyclerview.RecyclerRefreshOnLoadActivity;
import cn.mirarel.app.plugin.recyclerview.adapter.MyBaseRecyclerAdapter;
import cn.mirarel.app.plugin.recyclerview.view.SwipeRecyclerView;

import org.json.JSONException;
import org.json.JSONObject;

public class MyTopicActivity extends RecyclerRefreshOnLoadActivity {

	private TopicAdapter myBaseAdapter = null;
	private Context context = null;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_topic);
		context = this;
		SwipeRefreshLayout mSwipeRefreshWidget = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh_widget);
		SwipeRecyclerView mRecyclerView = (SwipeRecyclerView)findViewById(android.R.id.list);
		myBaseAdapter = new TopicAdapter(this);
		myBaseAdapter.setOnItemClickListener(new MyBaseRecyclerAdapter.OnItemClickListener() {
			@Override
			public void OnAdapterItemClickListener(View view, int position) {
				// The position comes from the adapter's click callback and is turned into a topic
				// id by getDataSid.
				startActivity(position, TopicViewActivity.class);
			}
		});
		mRecyclerView.setAdapter(myBaseAdapter);
		// The request path is kept on the list view itself and is set before initBaseData and the
		// first onRefresh.
		mRecyclerView.url = "/fsb?action=user_topic";
		initBaseData(mSwipeRefreshWidget, mRecyclerView, this);
		Bundle bundle = getIntent().getExtras();
		// Without extras, the header text stays as it is in the layout and no "userid2" parameter
		// is added.
		if (bundle != null) {
			String ownerid = bundle.getString("ownerid");
			String username = bundle.getString("username");
			TextView topic = (TextView)findViewById(R.id.my_topic);
			topic.setText(username + "的话题" );
			// The owner filter is added before the onRefresh call at the end of onCreate, so the
			// first load already carries it.
			addParameter("userid2", ownerid);
		}
		findViewById(R.id.topic_add).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(context, TopicAddActivity.class));
				// This list closes when the add screen opens, so going back from the add screen
				// does not return to it.
				finish();
			}
		});
		onRefresh();
	}
	
	protected void startActivity(int position, Class<?> cls) {
		Intent intent = new Intent(this, cls);
		intent.putExtra("topicid", getDataSid(position));
		startActivity(intent);
	}
	
	/**
	 * Reads "data_iid" from the row's JSON. If the key is missing, the JSONException is logged and
	 * "" is returned, so the detail screen then gets an empty "topicid".
	 */
	public String getDataSid(int position) {
		String sid = "";
		JSONObject jsonObject = getItem(position);
		try {
			sid = jsonObject.getString("data_iid");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sid;
	}
}
