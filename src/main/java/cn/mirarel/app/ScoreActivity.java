/*
 * Shows the user's score history as a pull-to-refresh list, with two header values: the total
 * taken from the intent extra score, and a record count fetched from the user_score_count action.
 * The list is handed to the base class through initBaseData with the user_score request path,
 * while the count request replies to this activity's Handler.
 */
package cn.mirarel.app;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.mirarel.app.adapter.MyScoreAdapter;
import cn.mirarel.app.plugin.recyclerview.RecyclerRefreshOnLoadActivity;
import cn.mirarel.app.plugin.recyclerview.decoration.ListItemDecoration;
import cn.mirarel.app.plugin.recyclerview.view.SwipeRecyclerView;
import cn.mirarel.app.util.AppMsgData;
import cn.mirarel.app.util.AppUtil;
import cn.mirarel.app.util.HttpThread;

import org.json.JSONException;
import org.json.JSONObject;

public class ScoreActivity extends RecyclerRefreshOnLoadActivity implements Handler.Callback {

    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_my_score);
        mHandler = new Handler(this);

        SwipeRefreshLayout mSwipeRefreshWidget = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_widget);
        SwipeRecyclerView mRecyclerView = (SwipeRecyclerView) findViewById(android.R.id.list);

        MyScoreAdapter myBaseAdapter = new MyScoreAdapter(this);
        mRecyclerView.setAdapter(myBaseAdapter);
        // Request path for the list; it is set before initBaseData and onRefresh.
        mRecyclerView.url = "/fsb?action=user_score";
        mRecyclerView.addItemDecoration(new ListItemDecoration(this, LinearLayoutManager.VERTICAL));

        initBaseData(mSwipeRefreshWidget, mRecyclerView, this);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            TextView scoreTextView = (TextView) findViewById(R.id.score);
            // The header total is not fetched, only taken from the intent, with 0 as the default.
            setScore(scoreTextView, bundle.getString("score", "0"));
        }
        ((LinearLayout) findViewById(R.id.system_score)).setVisibility(View.GONE);
        doUserScoreCount();

        onRefresh();
    }

    private void setScore(TextView score, String scoreStr) {
        String str = scoreStr + "积分";
        SpannableString span = new SpannableString(str);
        // The span ends depend on the 2-character suffix; for 120 the text 120积分 has length 5, so
        // 0 to 3 is drawn at 25 dp and 3 to 5 at 10 dp.
        span.setSpan(new AbsoluteSizeSpan(25, true), 0, str.length() - 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        span.setSpan(new AbsoluteSizeSpan(10, true), str.length() - 2, str.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        score.setTextColor(Color.parseColor("#eeba0a"));
        score.setText(span);
    }

    /**
     * 用户积分记录总数
     */
    private void doUserScoreCount() {
        try {
            String postUrl = "/fsb?action=user_score_count";
            String[] names = new String[] {};
            String[] values = new String[] {};
            HttpThread httpThread = new HttpThread(ScoreActivity.this, mHandler, postUrl, names, values);
            httpThread.start();
        } catch (Exception e) {
            // A setup failure is posted to the same handler with an error tag.
            mHandler.sendMessage(AppUtil.newMessage("HttpThreadWithUplod_ERR", "系统错误"));
        }
    }

    @Override
    public boolean handleMessage(Message m) {
        AppMsgData d = (AppMsgData)m.obj;
        TextView textView = (TextView) findViewById(R.id.score_count);

        try{
            String response = d.getData().toString();
            JSONObject json = new JSONObject(response);
            // The tag is not checked, so every message is parsed as a count reply; a result other
            // than ok leaves the label as it was, and bad JSON is only printed.
            if("ok".equals(json.getString("result"))) {
                int count = json.getInt("count");
                textView.setText("共有" + count + "条记录");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Returns false, so the Handler's own handleMessage also runs.
        return false;
    }

}
