/*
 * Hosts three swipeable treasure lists in a ViewPager with a styled sliding tab strip above them.
 * onCreateView inflates the layout, links the pager to the tabs and styles the tabs. The inner
 * adapter creates each page's fragment on demand, caches it in a field and gives it the owner id.
 * setOwnerid must therefore be called before a page is first built, because a fragment that
 * already exists keeps whatever id it got.
 */
package cn.mirarel.app;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.mirarel.app.plugin.recyclerview.RecyclerRefreshOnLoadFragment;
import cn.mirarel.app.util.PagerSlidingTabStrip;

/**
 * 我的斗宝
 */
public class MyTreasureFragment extends BaseFragment {
	
	/**
	 * Display metrics that setTabsValue uses to turn dp and sp sizes into whole pixels.
	 */
	private DisplayMetrics dm;
	private PagerSlidingTabStrip tabs;
	private  TreasureRunFightFragment runFightFragment = null;
	private  TreasureWaitFightFragment waitFightFragment = null;
	private  TreasureEndFightFragment endFightFragment = null;
	private String ownerid = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_my_treasure, container,false);
		dm = getResources().getDisplayMetrics();
		ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
		tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
		// The adapter is given the activity's support fragment manager, not this fragment's own
		// child manager.
		pager.setAdapter(new MyPagerAdapter(getActivity().getSupportFragmentManager()));
		tabs.setViewPager(pager);
		setTabsValue();
		return view;
	}
	
	/**
	 * Sizes are converted and then cast down. At a density of 3, 0.5dp becomes 1.5 and then 1
	 * pixel, 2.5dp becomes 7 pixels, and 16sp at a scale of 3 becomes 48 pixels.
	 */
	private void setTabsValue() {
		// 设置Tab是自动填充满屏幕的
		tabs.setShouldExpand(true);
		// 设置Tab的分割线是透明的
		tabs.setDividerColor(Color.TRANSPARENT);
		// 设置Tab底部线的高度
		tabs.setUnderlineHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, dm));
		// 设置Tab Indicator的高度
		tabs.setIndicatorHeight( (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.5f, dm));
		// 设置Tab标题文字的大小
		tabs.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, dm));
		// 设置Tab Indicator的颜色
		tabs.setIndicatorColor(Color.parseColor("#ee774f"));
		// 设置选中Tab文字的颜色
		tabs.setSelectedTextColor(Color.parseColor("#ee774f"));
		// 取消点击Tab时的背景色
		tabs.setTabBackground(0);
	}
	
	/**
	 * Only fragments created after this call get the new id.
	 */
	public void setOwnerid(String ownerid) {
		this.ownerid = ownerid;
	}
	
	public class MyPagerAdapter extends FragmentPagerAdapter {
		/**
		 * The length of this array sets the page count, and its entries are the tab labels by
		 * index.
		 */
		private final String[] titles = { "正在斗", "等待斗", "已结束" };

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
			RecyclerRefreshOnLoadFragment fragment = null;
			switch (position) {
			case 0:
				if (runFightFragment == null) {
					runFightFragment = new TreasureRunFightFragment();
					runFightFragment.setOwnerInfo(true, ownerid);
				}
				fragment = runFightFragment;
				break;
			case 1:
				if (waitFightFragment == null) {
					waitFightFragment = new TreasureWaitFightFragment();
					waitFightFragment.setOwnerInfo(true, ownerid);
				}
				fragment = waitFightFragment;
				break;
			case 2:
				if (endFightFragment == null) {
					endFightFragment = new TreasureEndFightFragment();
					endFightFragment.setOwnerInfo(true, ownerid);
				}
				fragment = endFightFragment;
				break;
			}
			return fragment;
		}

	}
}
