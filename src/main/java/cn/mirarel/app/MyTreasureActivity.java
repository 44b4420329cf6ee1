/*
 * Shows one of three treasure lists (running, waiting and ended fights) under a row of three text
 * tabs with a sliding cursor bar. A tab click sets position, moves the cursor, recolours the
 * labels and calls setContent. setContent builds a new fragment for that position and puts it in
 * the main frame. Both onCreate (through initView) and every tab click end in setContent, and
 * position starts at 0, so the first tab is shown on launch.
 */
package cn.mirarel.app;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.RadioGroup.LayoutParams;
import android.widget.TextView;

/**
 * 我的斗宝
 */
public class MyTreasureActivity extends BaseFragmentActivity implements OnClickListener {
	
	private TextView runfight;
	private TextView waitfight;
	private TextView endfight;
	/**
	 * These only hold the most recent fragment of each kind. setContent creates a new one on every
	 * call and never reuses them.
	 */
	private TreasureRunFightFragment runFightFragment = null;
	private TreasureWaitFightFragment waitFightFragment = null;
	private TreasureEndFightFragment endFightFragment = null;
	/**
	 * Set from the "ownerid" extra in initView and handed to every fragment setContent builds. It
	 * stays null when there are no extras.
	 */
	private String ownerid = null;
	/**
	 * Index of the selected tab: 0 running, 1 waiting, 2 ended. setContent switches on it, and any
	 * other value shows nothing.
	 */
	private int position = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_treasure);
		runfight = (TextView) findViewById(R.id.run_fight);
		runfight.setOnClickListener(this);
		waitfight = (TextView) findViewById(R.id.wait_fight);
		waitfight.setOnClickListener(this);
		endfight = (TextView) findViewById(R.id.end_fight);
		endfight.setOnClickListener(this);
		// The cursor is one third of the screen wide and 6 pixels high, so it covers exactly one
		// tab.
		LayoutParams params = new LayoutParams(getScreenWidth() / 3, 6);
		findViewById(R.id.cursor_view).setLayoutParams(params);
		initView();
	}
	
	private void initView() {
		Bundle bundle = getIntent().getExtras();
		if(bundle != null) {
			ownerid = bundle.getString("ownerid");
			String username = bundle.getString("username");
			TextView topic = (TextView)findViewById(R.id.my_treasure);
			topic.setText(username + "的斗宝" );
		}
		setContent();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.run_fight:
			position = 0;
			// Each case moves the cursor to its tab's left edge. On a 1080-pixel-wide screen that
			// is 0, then 1080/3 = 360, then 1080/1.5 = 720.
			findViewById(R.id.cursor_view).setX(0);
			// The selected tab's label is drawn in the accent colour and the other two in black.
			runfight.setTextColor(Color.parseColor("#ee774f"));
			waitfight.setTextColor(Color.parseColor("#000000"));
			endfight.setTextColor(Color.parseColor("#000000"));
			break;
		case R.id.wait_fight:
			position = 1;
			findViewById(R.id.cursor_view).setX(getScreenWidth() / 3);
			runfight.setTextColor(Color.parseColor("#000000"));
			waitfight.setTextColor(Color.parseColor("#ee774f"));
			endfight.setTextColor(Color.parseColor("#000000"));
			break;
		case R.id.end_fight:
			position = 2;
			findViewById(R.id.cursor_view).setX(getScreenWidth() / 1.5f);
			runfight.setTextColor(Color.parseColor("#000000"));
			waitfight.setTextColor(Color.parseColor("#000000"));
			endfight.setTextColor(Color.parseColor("#ee774f"));
			break;
		}
		setContent();
	}
	/**
	 * 设置内容
	 */
	public void setContent() {
		// Each branch empties the back stack, then replaces whatever is in the treasure_main_frame
		// with the new fragment and commits. The transaction is not added to the back stack.
		FragmentTransaction mTransaction = getSupportFragmentManager().beginTransaction();
		switch (position) {
		case 0:
			remove();
			runFightFragment = new TreasureRunFightFragment();
			runFightFragment.setOwnerInfo(true, ownerid);
			mTransaction.replace(R.id.treasure_main_frame, runFightFragment);
			mTransaction.show(runFightFragment);
			mTransaction.commit();
			break;
		case 1:
			remove();
			waitFightFragment = new TreasureWaitFightFragment();
			waitFightFragment.setOwnerInfo(true, ownerid);
			mTransaction.replace(R.id.treasure_main_frame, waitFightFragment);
			mTransaction.show(waitFightFragment);
			mTransaction.commit();
			break;
		case 2:
			remove();
			endFightFragment = new TreasureEndFightFragment();
			endFightFragment.setOwnerInfo(true, ownerid);
			mTransaction.replace(R.id.treasure_main_frame, endFightFragment);
			mTransaction.show(endFightFragment);
			mTransaction.commit();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Pops each back-stack entry, one per count, from the activity's fragment manager.
	 */
	private void remove(){
		int count = getFragmentManager().getBackStackEntryCount();
		for(int i=0 ; i<count ; i++){
			getFragmentManager().popBackStack();
		}
	}
	
	/**
	 * Width of the default display in pixels. It is used both for the cursor's width and for its
	 * offsets.
	 */
	private int getScreenWidth() {
		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		return outMetrics.widthPixels;
	}
}
