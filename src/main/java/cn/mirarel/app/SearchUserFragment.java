/*
 * Shows user search results. The query set through setContent is sent on load as the username
 * parameter to the user_search path. Rows get a vertical divider decoration, and tapping a row
 * opens that user's home screen through the base class's startActivity.
 */
package cn.mirarel.app;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.mirarel.app.adapter.HotFigureAdapter;
import cn.mirarel.app.plugin.recyclerview.RecyclerRefreshOnLoadFragment;
import cn.mirarel.app.plugin.recyclerview.adapter.MyBaseRecyclerAdapter;
import cn.mirarel.app.plugin.recyclerview.decoration.ListItemDecoration;
import cn.mirarel.app.plugin.recyclerview.view.SwipeRecyclerView;

public class SearchUserFragment extends RecyclerRefreshOnLoadFragment {

    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void onRefreshData(){
        // Unlike the topic and treasure searches, the query is sent under username rather than
        // key.
        addParameter("username",getContent());
        onRefresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_user, container, false);

        SwipeRefreshLayout mSwipeRefreshWidget = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_widget);
        SwipeRecyclerView mRecyclerView = (SwipeRecyclerView) view.findViewById(android.R.id.list);

        // Held only locally, since nothing here touches the items after setup.
        HotFigureAdapter myBaseAdapter = new HotFigureAdapter(getActivity());
        myBaseAdapter.setOnItemClickListener(new MyBaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void OnAdapterItemClickListener(View view, int position) {
                startActivity(position, UserHomeActivity.class);
            }
        });

        mRecyclerView.setAdapter(myBaseAdapter);
        mRecyclerView.url = "/fsb?action=user_search";
        // Draws dividers between the rows of the vertical list.
        mRecyclerView.addItemDecoration(new ListItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));

        initBaseData(mSwipeRefreshWidget,mRecyclerView,getActivity());
        // The load starts only when the activity set a query before the view was created.
        if (content != null) {
            this.onRefreshData();
        }
        return view;
    }
}
