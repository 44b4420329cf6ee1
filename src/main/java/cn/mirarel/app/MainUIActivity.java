/*
 * Hosts four tab fragments in one container and switches between them by hiding the visible one,
 * then adding or showing the chosen one. Fragments are created lazily, indexed in fragments, and
 * current holds the visible index, which is -1 before any tab is shown. An incoming intent may
 * name a target page in "toViewId", and showView maps it to a tab; the same path runs on create
 * and on each new intent. If stored user info cannot be loaded, the user is sent to login instead.
 */
package cn.mirarel.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;

import cn.mirarel.app.util.UserInfo;

// 主界面：话题、版块、斗宝、我的
public class MainUIActivity extends BaseFragmentActivity implements View.OnClickListener {

	/**
	 * The array order sets the tab index used by fragments, newFragment and showView: 0
	 * TopicFragment, 1 BoardHotTopicFragment, 2 TreasureListFragment, 3 HomeFragment.
	 */
	private static final int[] TAB_BUTTONS = { R.id.btnTopic, R.id.btnBoard, R.id.btnTreasure, R.id.btnHome };
	private Fragment[] fragments = new Fragment[TAB_BUTTONS.length];
	private int current = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			UserInfo.load(this);
		} catch (Exception e) {
			// Without loadable user info, the login page opens and this one finishes before any
			// layout is set.
			startActivity(new Intent(this, LoginActivity.class));
			finish();
			return;
		}
		((MyApp) getApplication()).closeActivities();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main_ui);
		for (int id : TAB_BUTTONS) {
			findViewById(id).setOnClickListener(this);
		}
		findViewById(R.id.search).setOnClickListener(this);
		showView(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the latest tab request.
		setIntent(intent);
		((MyApp) getApplication()).closeActivities();
		showView(intent);
	}

	@Override
	public void onClick(View v) {
		// Search opens its own page; the tab loop below finds no match for the search id.
		if (v.getId() == R.id.search) {
			startActivity(new Intent(this, SearchActivity.class));
		}
		for (int ii = 0; ii < TAB_BUTTONS.length; ++ii) {
			if (TAB_BUTTONS[ii] == v.getId()) {
				showTab(ii);
			}
		}
	}

	// toViewId 指定打开的页面，tabId 为斗宝页的子页
	private void showView(Intent intent) {
		int toViewId = intent.getIntExtra("toViewId", 0);
		// For example, toViewId fragment_treasure_list with tabId 1 drops any existing treasure
		// fragment and shows a fresh one set to sub-tab 1.
		if (toViewId == R.layout.fragment_treasure_list) {
			// 子页只能在斗宝页创建视图之前设定，所以重建斗宝页
			if (fragments[2] != null) {
				getSupportFragmentManager().beginTransaction().remove(fragments[2]).commitNow();
				// If the treasure tab was the visible one it has just been removed, so current is
				// reset to -1 and showTab will not try to hide it.
				current = current == 2 ? -1 : current;
			}
			TreasureListFragment treasure = new TreasureListFragment();
			treasure.setTabId(intent.getIntExtra("tabId", 0));
			fragments[2] = treasure;
			showTab(2);
		} else if (toViewId == R.layout.activity_profile) {
			showTab(3);
		} else {
			// With no target page, the last visible tab is shown again, or tab 0 the first time.
			showTab(current < 0 ? 0 : current);
		}
	}

	private Fragment newFragment(int index) {
		switch (index) {
		case 0:
			return new TopicFragment();
		case 1:
			return new BoardHotTopicFragment();
		case 2:
			return new TreasureListFragment();
		default:
			return new HomeFragment();
		}
	}

	/**
	 * Hide, add and show run in one transaction committed with commitNow, so isAdded is already
	 * accurate on the next call.
	 */
	private void showTab(int index) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (current >= 0) {
			ft.hide(fragments[current]);
		}
		if (fragments[index] == null) {
			fragments[index] = newFragment(index);
		}
		if (!fragments[index].isAdded()) {
			ft.add(R.id.id_fragment_mainui, fragments[index]);
		} else {
			ft.show(fragments[index]);
		}
		ft.commitNow();
		// Only the chosen tab's button is marked selected.
		for (int ii = 0; ii < TAB_BUTTONS.length; ++ii) {
			findViewById(TAB_BUTTONS[ii]).setSelected(ii == index);
		}
		current = index;
	}
}
