/*
 * Hosts a three-tab search screen (topics, treasures, users). Tapping a tab moves an underline
 * cursor, recolours the tab labels and records the chosen tab in position. Searching builds a
 * fresh result fragment for that tab and hides the soft keyboard. setContent is the single path
 * into the fragments: it picks the fragment by position, hands it the query before the transaction
 * commits, and swaps it into the search_main_frame container.
 */
package cn.mirarel.app;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

public class SearchActivity extends BaseFragmentActivity implements View.OnClickListener {

    private TextView topic = null;          //文章
    private TextView treasure = null;       //抽奖
    private TextView user = null;           //用户

    private EditText searchContent = null;

    private SearchTopicFragment searchTopicFragment = null;
    private SearchTreasureFragment searchTreasureFragment = null;
    private SearchUserFragment searchUserFragment = null;

    /**
     * 0 is topics, 1 treasures, 2 users; setContent switches on this value and it starts on
     * topics.
     */
    private  int position = 0;  //当前选中的标签

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_search);

        topic = (TextView) findViewById(R.id.tab_topic);
        topic.setOnClickListener(this);
        treasure = (TextView) findViewById(R.id.tab_treasure);
        treasure.setOnClickListener(this);
        user = (TextView) findViewById(R.id.tab_user);
        user.setOnClickListener(this);
        // The cursor bar is a third of the screen wide and 6 pixels tall, so it sits under exactly
        // one of the three tabs; onClick slides it by setting its x.
        RadioGroup.LayoutParams params=new RadioGroup.LayoutParams(getScreenWidth()/3, 6);
        findViewById(R.id.cursor_view).setLayoutParams(params);
        searchContent = (EditText) findViewById(R.id.search_content);
        findViewById(R.id.search_btn).setOnClickListener(this);
    }

    /**
     * 删除所有的碎片
     */
    private void remove(){
        // Requests one back stack pop on the platform fragment manager for each entry counted, so
        // an empty stack does nothing.
        int count = getFragmentManager().getBackStackEntryCount();
        for (int i = 0; i < count; ++i) {
            getFragmentManager().popBackStack();
        }
    }

    /**
     * 设置条件内容
     * @param content
     */
    public void setContent(String content) {
        // A null query does nothing; onClick stops an empty one before it gets here.
        if (content != null) {
            FragmentTransaction transaction =  getSupportFragmentManager().beginTransaction();
            // Each branch builds a new fragment rather than reusing the field, and stores the
            // query before replace so that the fragment's onCreateView sees non-null content and
            // starts loading at once.
            switch (position) {
                case 0:
                    remove();
                    searchTopicFragment = new SearchTopicFragment();
                    searchTopicFragment.setContent(content);
                    transaction.replace(R.id.search_main_frame, searchTopicFragment);
                    transaction.show(searchTopicFragment);
                    transaction.commit();
                    break;
                case 1:
                    remove();
                    searchTreasureFragment = new SearchTreasureFragment();
                    searchTreasureFragment.setContent(content);
                    transaction.replace(R.id.search_main_frame, searchTreasureFragment);
                    transaction.show(searchTreasureFragment);
                    transaction.commit();
                    break;
                case 2:
                    remove();
                    searchUserFragment = new SearchUserFragment();
                    searchUserFragment.setContent(content);
                    transaction.replace(R.id.search_main_frame, searchUserFragment);
                    transaction.show(searchUserFragment);
                    transaction.commit();
                    break;
            }
        }
    }

    /**
     * 获取当前屏幕的宽度
     * @return
     */
    private int getScreenWidth() {
        DisplayMetrics  outMetrics = new DisplayMetrics();
        // Width in pixels from the default display metrics; used both for the cursor width and its
        // x offsets.
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_btn: {
                String content = searchContent.getText().toString();
                // An empty box only shows a prompt toast and returns before the shared tail below.
                if (content.length() == 0) {
                    Toast.makeText(getApplicationContext(), "请输入搜索内容", Toast.LENGTH_SHORT).show();
                    return;
                }
                setContent(content);
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchContent.getWindowToken(), 0);
                break;
            }
            case R.id.tab_topic:
                position = 0;
                // Cursor x is 0, width/3 or width/1.5 for the three tabs; on a 1080-pixel-wide
                // screen that is 0, 360 and 720, the left edge of each third.
                findViewById(R.id.cursor_view).setX(0);
                treasure.setTextColor(Color.parseColor("#000000"));
                user.setTextColor(Color.parseColor("#000000"));
                topic.setTextColor(Color.parseColor("#ee774f"));
                break;
            case R.id.tab_treasure:
                position = 1;
                findViewById(R.id.cursor_view).setX(getScreenWidth()/3);
                treasure.setTextColor(Color.parseColor("#ee774f"));
                user.setTextColor(Color.parseColor("#000000"));
                topic.setTextColor(Color.parseColor("#000000"));
                break;
            case R.id.tab_user:
                position = 2;
                findViewById(R.id.cursor_view).setX(getScreenWidth()/1.5f);
                treasure.setTextColor(Color.parseColor("#000000"));
                user.setTextColor(Color.parseColor("#ee774f"));
                topic.setTextColor(Color.parseColor("#000000"));
                break;
        }
        // With text in the box, a click hides the keyboard and reloads the currently selected tab
        // with that text, so switching tabs reruns the same search in the new category.
        String content = searchContent.getText().toString();
        if (content.length() != 0) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            setContent(content);
        }
    }
}
