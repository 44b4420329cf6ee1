/*
 * Shows a pull-to-refresh list of favourited topics fetched from "/fsb?action=user_favoritelist"
 * through the shared refresh/load base class. When the launching intent carries extras, the list
 * is for the user named by "ownerid" and the title shows "username". onCreate must set the list
 * URL and call initBaseData before addParameter and onRefresh, because both of those use the
 * helper that initBaseData creates. Tapping a row opens TopicViewActivity with that row's topicid,
 * and coming back from it refreshes the list.
 */
package cn.mirarel.app;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.mirarel.app.adapter.MyBaseAdapter;
import cn.mirarel.app.adapter.TopicCollectAdapter;
import cn.mirarel.app.util.AutoListView;
import cn.mirarel.app.util.RefreshOnLoadActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收藏的话题
 */
public class TopicCollectActivity extends RefreshOnLoadActivity implements AdapterView.OnItemClickListener {
	
	/**
	 * Stays null unless the intent extras supply it; onCreateOptionsMenu only replaces the title
	 * text when it is set.
	 */
	private String username = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_topic_collect);

		AutoListView mListView = (AutoListView)findViewById(R.id.auto_load_list_view);
		MyBaseAdapter myBaseAdapter = new TopicCollectAdapter(this);
		mListView.setAdapter(myBaseAdapter);
		mListView.setOnItemClickListener(this);
		// The request thread reads this URL on every fetch, so it must be set before the first
		// onRefresh.
		mListView.url = "/fsb?action=user_favoritelist";
		// Must come before addParameter, which writes into the helper this creates and would
		// otherwise throw a NullPointerException.
		initBaseData(mListView,myBaseAdapter,this);
		
		Bundle bundle = this.getIntent().getExtras();	
	    if(bundle!=null){
	    	String ownerid = bundle.getString("ownerid");
	    	username	= bundle.getString("username");
	    	addParameter("userid2", ownerid);
	    }
	    // Starts the first page; a refresh always sends sid "-1".
	    onRefresh();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.actionbar_topic_collect);
		View view = actionBar.getCustomView();
		if(username!=null){
			TextView topic = (TextView)view.findViewById(R.id.my_topic_collect);
			topic.setText(username+"的话题收藏");
		}
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		startActivity(position,TopicViewActivity.class);
	}
	
	@Override
	protected void startActivity(int position,Class<?> cls) {
		Intent intent = new Intent(this,cls);
		// Sends the topic's "topicid" under the key "topicid", while the base version sends the
		// adapter's sid under "data_sid".
		intent.putExtra("topicid", getDataSid(position));
		startActivityForResult(intent, 1);
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data){
		// Refreshes for every request and result code, including a cancelled return.
		onRefresh();
	}
	
	/**
	 * 获得dataSid
	 * @param position
	 * @return
	 */
    public String getDataSid(int position){
    	String dataSid = "";
    	
    	// Click positions count the list header, so a click on position 1 maps to adapter item 0.
    	JSONObject jsonObject = getItem(position-1);//AutoListView ListView 默认带上了一个header
    	try {
		    // If the key is missing, the exception is caught and "" is returned.
		    dataSid = jsonObject.getString("topicid");//收藏话题 key字段为topicid
		} catch (JSONException e) {
			e.printStackTrace();
		} 
    	return dataSid;
    }

	
	
		
}
