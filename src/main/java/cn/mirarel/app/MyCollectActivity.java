package cn.mirarel.app;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.TextView;

import cn.mirarel.app.util.PagerSlidingTabStrip;

/**
 * Two tabs, collected topics and collected answers, for the user named by the "ownerid" extra;
 * ownerid stays null without extras.
 */
public class MyCollectActivity extends BaseFragmentActivity{
	private DisplayMetrics dm;
	private PagerSlidingTabStrip tabs;
	String ownerid=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_collect);

        // Assigned before setTabsValue(), which converts its dp and sp sizes with these metrics.
        dm = getResources().getDisplayMetrics();
		ViewPager pager = (ViewPager) findViewById(R.id.collect_pager);
		tabs = (PagerSlidingTabStrip) findViewById(R.id.collect_tabs);
		pager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
		tabs.setViewPager(pager);
		pager.setCurrentItem(0);
		// The (int) casts in setTabsValue() truncate: 0.5dp at density 1.0 is 0.5px and becomes 0,
		// so the underline disappears; at density 3.0 it is 1px. 2.5dp at density 2.0 gives 5px.
		setTabsValue();
		
		// ownerid is set after the adapter is attached; fragments see it only through getItem(),
		// which passes the current value on every call.
		Bundle data = getIntent().getExtras();
		if(data!=null){
			ownerid = data.getString("ownerid");
			String username = data.getString("username");
			TextView topic_sub_name = (TextView) findViewById(R.id.my_collect);
			topic_sub_name.setText(username+"的收藏");
		}
	}
	
	//设置Tabs一些属性
		private void setTabsValue() {
			// 设置Tab是自动填充满屏幕的
	        tabs.setShouldExpand(true);
	        // 设置Tab的分割线是透明的
	        tabs.setDividerColor(Color.TRANSPARENT);
	        // 设置Tab底部线的高度
	        tabs.setUnderlineHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, dm));
	        // 设置Tab Indicator的高度
	        tabs.setIndicatorHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.5f, dm));
	        // 设置Tab标题文字的大小
	        tabs.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16f, dm));
	        // 设置Tab Indicator的颜色
	        tabs.setIndicatorColor(Color.parseColor("#ee774f"));
	        // 设置选中Tab文字的颜色
	        tabs.setSelectedTextColor(Color.parseColor("#ee774f"));
	        // 设置Tab的背景为透明
	    	tabs.setTabBackground(Color.TRANSPARENT);
		}
	
	/**
	 * Results of the fragments' startActivityForResult(intent, 1) calls arrive here and nothing is
	 * done with them.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	
	/**
	 * Cached so getItem() hands back the same instance per tab; each fragment reads ownerid only
	 * in onCreateView().
	 */
	private MyCollectTopicFragment myCollectTopicFragment=null;
	private MyCollectAnswerFragment myCollectAnswerFragment=null;
	public class MyPagerAdapter extends FragmentPagerAdapter {

		private final String[] titles = { "话题收藏", "回答收藏"};

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}

		@Override
		public int getCount() {
			return titles.length;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment=null;
			// Any position other than 0 or 1 returns null; getCount() keeps the pager to two
			// pages.
			switch (position) {
			case 0:
				if (myCollectTopicFragment == null) {
					myCollectTopicFragment = new MyCollectTopicFragment();
				}
				myCollectTopicFragment.setOwnerInfo(ownerid);
				fragment=myCollectTopicFragment;
				break;
			case 1:
				if (myCollectAnswerFragment == null) {
					myCollectAnswerFragment = new MyCollectAnswerFragment();
				}
				myCollectAnswerFragment.setOwnerInfo(ownerid);
				fragment=myCollectAnswerFragment;
				break;
			}
			return fragment;
		}

	}
}
