package cn.mirarel.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.mirarel.app.adapter.MyCollectAnswerAdapter;
import cn.mirarel.app.plugin.recyclerview.RecyclerRefreshOnLoadFragment;
import cn.mirarel.app.plugin.recyclerview.adapter.MyBaseRecyclerAdapter;
import cn.mirarel.app.plugin.recyclerview.view.SwipeRecyclerView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收藏的回答列表，下拉刷新，上拉加载更多
 */
public class MyCollectAnswerFragment extends RecyclerRefreshOnLoadFragment {

    private Context mContext = null;
    private MyCollectAnswerAdapter myBaseAdapter = null;
	private String ownerid=null;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recycler_list, container, false);
        // The host must be a FragmentActivity, because startActivity() casts this context to one.
        mContext = getActivity();
        SwipeRefreshLayout mSwipeRefreshWidget = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_widget);
        SwipeRecyclerView mRecyclerView = (SwipeRecyclerView) view.findViewById(android.R.id.list);
        
        myBaseAdapter=new MyCollectAnswerAdapter(mContext);
        myBaseAdapter.setOnItemClickListener(new MyBaseRecyclerAdapter.OnItemClickListener() {
			@Override
			public void OnAdapterItemClickListener(View view, int position) {
				startActivity(position,ReplyViewActivity.class);
			}
		});
        
        mRecyclerView.setAdapter(myBaseAdapter);
        mRecyclerView.url="/fsb?action=user_fav_reply_list";
        initBaseData(mSwipeRefreshWidget, mRecyclerView, mContext);
        // A null ownerid adds no "userid2" parameter.
        if(savedInstanceState!=null){
        	ownerid=savedInstanceState.getString("ownerid");
        }
        if(ownerid!=null){
        	addParameter("userid2", ownerid);
        }
        // Runs after addParameter(), so the first refresh already has "userid2".
        onRefresh();
        return view;
    }

    @Override
    protected void startActivity(int position,Class<?> toActivityClass) {
        Intent intent=new Intent(mContext,toActivityClass);
        intent.putExtra("replyid", getDataSid(position));
        ((FragmentActivity) mContext).startActivityForResult(intent, 1);
    }
    
    /**
     * Returns "" when the item has no "replyid"; the JSONException is only printed.
     */
    public  String getDataSid(int position){
    	String data_sid="";
    	try {
    		JSONObject item=getItem(position);
			data_sid=item.getString("replyid");
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return data_sid;
    }

	// Kept for the fragment the framework recreates, which gets no setOwnerInfo call.
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("ownerid", ownerid);
	}

	/**
	 * ownerid is read only in onCreateView(), so a value set later takes effect only when the view
	 * is created again.
	 */
	public void setOwnerInfo(String ownerid){
		this.ownerid=ownerid;
	}
}
