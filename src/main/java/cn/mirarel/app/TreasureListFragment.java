/*
 * Hosts a two-tab pager that switches between the running and the waiting treasure lists, with a
 * sliding tab strip styled to match. tabId, set through setTabId before the view is created, picks
 * the tab shown first on both the pager and the strip. The pager adapter creates each list
 * fragment on first use and caches it in a field of this fragment.
 */
package cn.mirarel.app;

import android.annotation.SuppressLint;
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

import cn.mirarel.app.util.PagerSlidingTabStrip;

@SuppressLint("InflateParams")
public class TreasureListFragment extends BaseFragment {

	private PagerSlidingTabStrip tabs;// 滑动控件
	private DisplayMetrics dm;// 当前手机屏幕
	/**
	 * Read only while the view is being created, so a later call to setTabId does not move a pager
	 * that is already showing.
	 */
	private int tabId = 0;// 选择TabId
	private TreasureRunFightFragment runFightFragment = null;// 正在斗
	private TreasureWaitFightFragment waitFightFragment = null;// 等待斗

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_treasure_list, container, false);
		dm = getResources().getDisplayMetrics();
		ViewPager viewPage = (ViewPager) view.findViewById(R.id.treasure_pager);
		tabs = (PagerSlidingTabStrip) view.findViewById(R.id.treasure_tabs);
		// The pager's fragments are this fragment's children, so they go with its view.
		viewPage.setAdapter(new MyPagerAdapter(getChildFragmentManager()));
		tabs.setViewPager(viewPage);
		// The pager and the strip are both set to tabId so that they start on the same tab.
		viewPage.setCurrentItem(tabId);
		setTabsValue();
		return view;
	}

	/**
	 * 滑动控件样式设置
	 */
	private void setTabsValue() {
		// 是否需要充满界面
		tabs.setShouldExpand(true);
		// 分割线透明
		tabs.setDividerColor(Color.TRANSPARENT);
		// 设置底线高度
		tabs.setUnderlineHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, dm));
		// 设置指示器高度
		tabs.setIndicatorHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.5f, dm));
		// 文本定义字体大小（ 滑动控件 ）
		tabs.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, dm));
		// 滑动控件指示底部颜色
		tabs.setIndicatorColor(Color.parseColor("#ee774f"));
		// 滑动控件选中颜色
		tabs.setSelectedTextColor(Color.parseColor("#ee774f"));

		tabs.setTabBackground(0);

		// Selected and current position are set to the same tabId, so the selected text color and
		// the indicator start on the same tab.
		tabs.setSelectedPosition(tabId);

		tabs.setCurrentPosition(tabId);

	}

	/**
	 * 获取宝贝listFragment的Tab.id代码
	 */
	public int getTabId() {
		return tabId;
	}

	/**
	 * 设置宝贝listFragment的Tab.id代码
	 */
	public void setTabId(int tabId) {
		this.tabId = tabId;
	}

	/**
	 * ViewPager 、滑动Fragment列表
	 */
	public class MyPagerAdapter extends FragmentPagerAdapter {

		/**
		 * The number of titles sets getCount; getItem handles indices 0 and 1, which match these
		 * two entries.
		 */
		private final String[] titles = { "正在斗", "等待斗" };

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
			Fragment fragment = null;
			switch (position) {
			case 0:// 正在斗列表
				// Cached in a field, so later calls for the same position return the same fragment
				// instance.
				if (runFightFragment == null) {
					runFightFragment = new TreasureRunFightFragment();
				}
				fragment = runFightFragment;
				break;
			case 1:// 等待斗列表
				if (waitFightFragment == null) {
					waitFightFragment = new TreasureWaitFightFragment();
				}
				fragment = waitFightFragment;
				break;
			}
			return fragment;
		}
	}
}
