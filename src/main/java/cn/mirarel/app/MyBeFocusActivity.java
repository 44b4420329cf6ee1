package cn.mirarel.app;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.mirarel.app.adapter.HotFigureAdapter;
import cn.mirarel.app.plugin.recyclerview.RecyclerRefreshOnLoadActivity;
import cn.mirarel.app.plugin.recyclerview.adapter.MyBaseRecyclerAdapter;
import cn.mirarel.app.plugin.recyclerview.decoration.ListItemDecoration;
import cn.mirarel.app.plugin.recyclerview.view.SwipeRecyclerView;

/**
 * Lists the users who follow a given user; the header reads "关注<name>的人" and the list comes from
 * user_focused_list.
 */
public class MyBeFocusActivity extends RecyclerRefreshOnLoadActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before setContentView(), or Android throws when the window feature is
		// requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_be_focus);

		SwipeRefreshLayout mSwipeRefreshWidget = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_widget);
		SwipeRecyclerView mRecyclerView = (SwipeRecyclerView) findViewById(android.R.id.list);
		
		HotFigureAdapter myBaseAdapter=new HotFigureAdapter(this);
		myBaseAdapter.setOnItemClickListener(new MyBaseRecyclerAdapter.OnItemClickListener() {
			@Override
			public void OnAdapterItemClickListener(View view, int position) {
				startActivity(position, UserHomeActivity.class);
			}
		});
		
		mRecyclerView.setAdapter(myBaseAdapter);
		mRecyclerView.url="/fsb?action=user_focused_list";
		mRecyclerView.addItemDecoration(new ListItemDecoration(this, LinearLayoutManager.VERTICAL));
		initBaseData(mSwipeRefreshWidget, mRecyclerView, this);
		
		Bundle data = getIntent().getExtras();
		// Without extras no "userid2" is added and the header keeps its layout text.
		if(data!=null){
			String userid = data.getString("ownerid");
			String username = data.getString("username");
			TextView topic_sub_name = (TextView) findViewById(R.id.my_join_answer);
			// A missing "username" extra makes concatenation print the text "null".
			topic_sub_name.setText("关注"+username+"的人");
			addParameter("userid2", userid);
		}

		// Called after addParameter(), so "userid2" is already set when the first refresh runs.
		onRefresh();
	}
}
