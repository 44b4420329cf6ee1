/*
 * Drives pull-to-refresh and load-more paging for a SwipeRecyclerView whose adapter is a
 * MyBaseRecyclerAdapter. onRefresh or onLoad stores the request type in handState, builds the
 * request parameters and starts an HttpThread against the view's url with this object's Handler.
 * The reply comes back through handleMessage, which parses the JSON and passes the rows and a
 * numeric result state to changedData. changedData updates the adapter and, through
 * setResultState, sets the footer state.
 */
package cn.mirarel.app.plugin.recyclerview.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.Toast;

import cn.mirarel.app.plugin.recyclerview.adapter.MyBaseRecyclerAdapter;
import cn.mirarel.app.util.AppMsgData;
import cn.mirarel.app.util.HttpThread;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SwipeRefreshLayout与SwipeRecyclerView上拉下来所必须的方法
 */
public class BaseRecyclerRefreshOnLoad implements Handler.Callback {
    /**
     * 刷新：下拉数据
     */
    public static final int REFRESH = 0;
    /**
     * 加载：获取更多数据
     */
    public static final int LOAD = 1;

    /**
     * Each constructor creates it with this as the callback, so replies are handled on the
     * constructing thread's Looper, which must exist.
     */
    private Handler mHandler = null;

    /**
     * 数据适配器
     */
    public MyBaseRecyclerAdapter myBaseAdapter = null;

    private Context mContext = null;

    /**
     * Request type of the next request, read when the parameters are built and passed to
     * HttpThread.
     */
    private int handState = REFRESH;

    /**
     * Sent as the "state" request parameter; it stays empty unless the String constructor sets it.
     */
    protected String state = "";

    /**
     * Public so callers can add extra request parameters; "state", "sid" and "updown" are
     * overwritten on every request.
     */
    public Map<String, String> parameter = new HashMap<>();

    /**
     * 为true时，加载成功后页脚状态设为7
     */
    private boolean loadEnable = false;

    private SwipeRefreshLayout mSwipeRefreshWidget = null;

    private SwipeRecyclerView swipeRecyclerView;

    /**
     * 每次从服务器上拉数据的条数
     */
    public int pageSize = 10;


    /**
     * The adapter is read from the view here, so it must already be set and be a
     * MyBaseRecyclerAdapter.
     */
    public BaseRecyclerRefreshOnLoad(SwipeRefreshLayout mSwipeRefreshWidget, SwipeRecyclerView swipeRecyclerView, Context mContext) {
        this.swipeRecyclerView = swipeRecyclerView;
        this.mSwipeRefreshWidget = mSwipeRefreshWidget;
        this.mContext = mContext;
        this.myBaseAdapter = (MyBaseRecyclerAdapter) swipeRecyclerView.getAdapter();
        this.mHandler = new Handler(this);
    }


    public BaseRecyclerRefreshOnLoad(SwipeRefreshLayout mSwipeRefreshWidget, SwipeRecyclerView swipeRecyclerView, Context mContext, String state) {
        this.swipeRecyclerView = swipeRecyclerView;
        this.mSwipeRefreshWidget = mSwipeRefreshWidget;
        this.mContext = mContext;
        this.myBaseAdapter = (MyBaseRecyclerAdapter) swipeRecyclerView.getAdapter();
        this.state = state;
        this.mHandler = new Handler(this);
    }

    public BaseRecyclerRefreshOnLoad(SwipeRefreshLayout mSwipeRefreshWidget, SwipeRecyclerView swipeRecyclerView, Context mContext, boolean loadEnable) {
        this.swipeRecyclerView = swipeRecyclerView;
        this.mSwipeRefreshWidget = mSwipeRefreshWidget;
        this.mContext = mContext;
        this.myBaseAdapter = (MyBaseRecyclerAdapter) swipeRecyclerView.getAdapter();
        this.mHandler = new Handler(this);
        this.loadEnable = loadEnable;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Relies on msg.obj being an AppMsgData and treats msg.what as REFRESH or LOAD.
        AppMsgData appMsg = (AppMsgData) msg.obj;
        Object object = appMsg.getData();
        if (object instanceof Exception) {
            // 4：网络请求异常
            changedData(msg.what, null, 4);
            Toast.makeText(mContext, "网络连接超时，请检查网络", Toast.LENGTH_SHORT).show();
        } else {
            try {
                // Only a "result" of "ok" leads to reading the "data" array; any other value gives
                // state 3, and a missing key or bad JSON also ends in state 3.
                JSONObject jsonObject = new JSONObject(object.toString());
                String result = jsonObject.getString("result");
                if ("ok".equals(result)) {
                    JSONArray dataJsonArray = jsonObject.getJSONArray("data");
                    // 1：加载成功
                    changedData(msg.what, dataJsonArray, 1);
                } else {
                    // 3：加载失败
                    changedData(msg.what, null, 3);
                    Toast.makeText(mContext, "加载数据失败", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                changedData(msg.what, null, 3);
                Toast.makeText(mContext, "加载数据失败", Toast.LENGTH_SHORT).show();
            }
        }

        // Returning false lets the Handler's own handleMessage run as well.
        return false;
    }


    /**
     * 请求返回后的处理
     *
     * @param rid               请求类型（REFRESH或LOAD）
     * @param dataJsonArray     服务器返回数据
     * @param readyState        结果状态
     */
    private void changedData(int rid, JSONArray dataJsonArray, int readyState) {

        int record = 0;
        switch (rid) {
            case REFRESH:
                //刷新图标停止
                mSwipeRefreshWidget.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshWidget.setRefreshing(false);
                    }
                }, 1200);
                // Old rows are cleared only on a successful refresh, so a failed refresh keeps the
                // current list.
                if (readyState == 1)
                    myBaseAdapter.clearData();//清空数据
                break;
            case LOAD:
                swipeRecyclerView.completeLoad();
                break;
        }

        if (dataJsonArray != null && dataJsonArray.length() != 0) {
            myBaseAdapter.dataChanged(dataJsonArray);
            record = dataJsonArray.length();
        }
        // Failure states reach the footer only when the list is empty; when rows are showing, the
        // footer is left unchanged.
        if (readyState == 1 || myBaseAdapter.getAdapters().isEmpty())
            setResultState(readyState, record);

        myBaseAdapter.notifyDataSetChanged();
    }

    /**
     * 设置查询状态
     *
     * @param readyState 结果状态
     * @param record     获取数据行数
     */
    public void setResultState(int readyState, int record) {

        // Example with pageSize 10: 4 new rows on a non-empty list give state 2 and mark
        // everything as loaded. A successful refresh that returns no rows empties the list and
        // gives 5. loadEnable turns a success into 7 before the empty check, so 5 still wins over
        // it.
        if (readyState == 1) {
            //数据加载完成
            if (!myBaseAdapter.getAdapters().isEmpty() && record >= 0 && record < pageSize) {
                readyState = 2;
                swipeRecyclerView.completeAllLoad();//已全部加载
            }

            if (loadEnable)
                readyState = 7;
            //暂无数据
            if (myBaseAdapter.getAdapters().isEmpty() && record == 0)
                readyState = 5;

        }

        myBaseAdapter.footerViewState(readyState);

    }

    /**
     * 加载更多
     * 上拉加载数据
     */
    public void onLoad() {
        handState = LOAD;
        fragmentListViewByPageData();
    }

    /**
     * 刷新数据
     * 下拉刷新数据
     */
    public void onRefresh() {

        handState = REFRESH;

        //显示刷新图标
        mSwipeRefreshWidget.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshWidget.setRefreshing(true);
            }
        });
        // 获取分页数据
        fragmentListViewByPageData();
    }


    /**
     * 分页请求数据
     */
    protected void fragmentListViewByPageData() {

        parameter.put("state", state);
        // A refresh asks from sid "-1", while a load continues from the adapter's last sid; updown
        // becomes "0" for a refresh and "1" for a load.
        parameter.put("sid", (handState == REFRESH) ? "-1" : myBaseAdapter.getLastSid());
        parameter.put("updown", handState + "");

        // Keys and values are copied into parallel arrays in the map's iteration order, with index
        // i pairing each key to its value.
        String[] properties = new String[parameter.size()];
        String[] propertiesValue = new String[parameter.size()];
        int i = 0;
        for (String p : parameter.keySet()) {
            properties[i] = p;
            propertiesValue[i] = parameter.get(p);
            i++;
        }
        // Each call starts a new HttpThread carrying the current handState.
        new HttpThread(mContext, mHandler, swipeRecyclerView.url, properties, propertiesValue, handState).start();

    }

    /**
     * 启动详情页
     */
    public void startActivity(int position, Class<?> targetClass) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // The detail page receives only the row's sid, under the key "data_sid".
        bundle.putString("data_sid", myBaseAdapter.getDataSid(position));
        intent.putExtras(bundle);
        intent.setClass(mContext, targetClass);
        mContext.startActivity(intent);
    }

}
