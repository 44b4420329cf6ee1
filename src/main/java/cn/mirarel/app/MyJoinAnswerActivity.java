package cn.mirarel.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.mirarel.app.adapter.MyJoinAnswerAdapter;
import cn.mirarel.app.plugin.recyclerview.RecyclerRefreshOnLoadActivity;
import cn.mirarel.app.plugin.recyclerview.adapter.MyBaseRecyclerAdapter;
import cn.mirarel.app.plugin.recyclerview.decoration.ListItemDecoration;
import cn.mirarel.app.plugin.recyclerview.view.SwipeRecyclerView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the answers a given user took part in; tapping one opens ReplyViewActivity.
 */
public class MyJoinAnswerActivity extends RecyclerRefreshOnLoadActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before setContentView(), or Android throws when the window feature is
		// requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_join_answer);

		SwipeRefreshLayout mSwipeRefreshWidget = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_widget);
		SwipeRecyclerView mRecyclerView = (SwipeRecyclerView) findViewById(android.R.id.list);

		MyJoinAnswerAdapter myBaseAdapter=new MyJoinAnswerAdapter(this);
		myBaseAdapter.setOnItemClickListener(new MyBaseRecyclerAdapter.OnItemClickListener() {
			@Override
			public void OnAdapterItemClickListener(View view, int position) {
				startActivity(position,ReplyViewActivity.class);
			}
		});
		mRecyclerView.setAdapter(myBaseAdapter);
		mRecyclerView.url="/fsb?action=user_reply_list";
		mRecyclerView.addItemDecoration(new ListItemDecoration(this, LinearLayoutManager.VERTICAL));
		initBaseData(mSwipeRefreshWidget, mRecyclerView, this);

		Bundle data = getIntent().getExtras();
		// Without extras no "userid2" is added and the header keeps its layout text.
		if(data!=null){
			String userid = data.getString("ownerid");
			String username = data.getString("username");
			TextView topic_sub_name = (TextView) findViewById(R.id.my_join_answer);
			topic_sub_name.setText(username+"参与的回答");
			addParameter("userid2", userid);
		}

		// Called after addParameter(), so "userid2" is already set when the first refresh runs.
		onRefresh();
	}

	/**
	 * Uses plain startActivity(), so no result comes back here, unlike the collect fragments with
	 * request code 1.
	 */
	@Override
	protected void startActivity(int position,Class<?> toActivityClass) {
		Intent intent=new Intent(this,toActivityClass);
		intent.putExtra("replyid", getDataSid(position));
		startActivity(intent);
	}

	/**
	 * Reads the item's "data_sid" key but it is sent on as the "replyid" extra; a missing key
	 * yields "".
	 */
	public String getDataSid(int position){
		JSONObject item=getItem(position);
		String data_sid="";
		try {
			data_sid=item.getString("data_sid");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return data_sid;
	}
}
