/*
 * Lists the users watching a topic in a pull-to-refresh recycler that loads from the topic_eye
 * action, filtered by the topicid extra. Tapping a row opens UserHomeActivity for that position
 * through the base class's startActivity(position, ...).
 */
package cn.mirarel.app;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.view.Window;

import cn.mirarel.app.adapter.HotFigureAdapter;
import cn.mirarel.app.plugin.recyclerview.RecyclerRefreshOnLoadActivity;
import cn.mirarel.app.plugin.recyclerview.adapter.MyBaseRecyclerAdapter;
import cn.mirarel.app.plugin.recyclerview.decoration.ListItemDecoration;
import cn.mirarel.app.plugin.recyclerview.view.SwipeRecyclerView;

// 话题的围观者
public class TopicEyeActivity extends RecyclerRefreshOnLoadActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_topic_eye);
		SwipeRefreshLayout mSwipeRefreshWidget = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_widget);
		SwipeRecyclerView mRecyclerView = (SwipeRecyclerView) findViewById(android.R.id.list);
		HotFigureAdapter adapter = new HotFigureAdapter(this);
		adapter.setOnItemClickListener(new MyBaseRecyclerAdapter.OnItemClickListener() {
			@Override
			public void OnAdapterItemClickListener(View view, int position) {
				startActivity(position, UserHomeActivity.class);
			}
		});
		mRecyclerView.setAdapter(adapter);
		mRecyclerView.url = "/fsb?action=topic_eye";
		mRecyclerView.addItemDecoration(new ListItemDecoration(this, LinearLayoutManager.VERTICAL));
		initBaseData(mSwipeRefreshWidget, mRecyclerView, this);
		// The topic id is added as a request parameter before the first onRefresh, so the first
		// load is already filtered.
		addParameter("topicid", getIntent().getStringExtra("topicid"));
		onRefresh();
	}
}
