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

	private static final int[] TAB_BUTTONS = { R.id.btnTopic, R.id.btnBoard, R.id.btnTreasure, R.id.btnHome };
	private Fragment[] fragments = new Fragment[TAB_BUTTONS.length];
	private int current = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			UserInfo.load(this);
		} catch (Exception e) {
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
		showView(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		((MyApp) getApplication()).closeActivities();
		showView(intent);
	}

	@Override
	public void onClick(View v) {
		for (int ii = 0; ii < TAB_BUTTONS.length; ++ii) {
			if (TAB_BUTTONS[ii] == v.getId()) {
				showTab(ii);
			}
		}
	}

	// toViewId 指定打开的页面，tabId 为斗宝页的子页
	private void showView(Intent intent) {
		showTab(current < 0 ? 0 : current);
	}

	private Fragment newFragment(int index) {
		return null;
	}

	private void showTab(int index) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (current >= 0 && fragments[current] != null) {
			ft.hide(fragments[current]);
		}
		if (fragments[index] == null) {
			fragments[index] = newFragment(index);
			if (fragments[index] != null) {
				ft.add(R.id.id_fragment_mainui, fragments[index]);
			}
		} else {
			ft.show(fragments[index]);
		}
		ft.commit();
		for (int ii = 0; ii < TAB_BUTTONS.length; ++ii) {
			findViewById(TAB_BUTTONS[ii]).setSelected(ii == index);
		}
		current = index;
	}
}
