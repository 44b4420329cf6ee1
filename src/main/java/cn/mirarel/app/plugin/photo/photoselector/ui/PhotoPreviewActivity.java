/*
 * Pages through the paths in the shared Constants.photoModelList with a ViewPager, shows
 * "n/total", and lets the user delete the current image. The pager adapter reads the list live,
 * and deleting changes the shared list itself, so the caller's selection shrinks with it. position
 * follows the pager's page and drives both the counter and deletion.
 */
package cn.mirarel.app.plugin.photo.photoselector.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import cn.mirarel.app.R;
import cn.mirarel.app.plugin.photo.Constants;

/**
 * 已选图片预览，可删除当前图片
 */
public class PhotoPreviewActivity extends Activity implements View.OnClickListener {

	private ViewPager viewPager;
	private TextView percent;
	private int position = 0;

	private PagerAdapter adapter = new PagerAdapter() {
		@Override
		public int getCount() {
			return Constants.photoModelList.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			PhotoPreview preview = new PhotoPreview(PhotoPreviewActivity.this);
			container.addView(preview);
			preview.loadImage("file://" + Constants.photoModelList.get(position));
			return preview;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes notifyDataSetChanged rebuild every page, so pages after a
			// deleted one show their new image.
			return POSITION_NONE;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.plugin_image_activity_photopreview);
		viewPager = (ViewPager) findViewById(R.id.vp_base_app);
		percent = (TextView) findViewById(R.id.tv_percent_app);
		findViewById(R.id.btn_back_app).setOnClickListener(this);
		findViewById(R.id.gallery_del).setOnClickListener(this);
		viewPager.setAdapter(adapter);
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int selected) {
				position = selected;
				updatePercent();
			}
		});
		// The start page comes from the position extra, 0 by default; the counter is set directly
		// rather than relying on a page-change callback.
		position = getIntent().getIntExtra("position", 0);
		viewPager.setCurrentItem(position);
		updatePercent();
	}

	private void updatePercent() {
		percent.setText((position + 1) + "/" + Constants.photoModelList.size());
	}

	@Override
	public void onClick(View v) {
		// The bound check skips deletion when position is past the end of the list.
		if (v.getId() == R.id.gallery_del && position < Constants.photoModelList.size()) {
			Constants.photoModelList.remove(position);
			// Deleting the only image leaves nothing to show, so the page closes.
			if (Constants.photoModelList.isEmpty()) {
				finish();
				return;
			}
			// For example, deleting the last of 3 images (position 2) leaves 2, so position
			// becomes 1; deleting at position 0 stays at 0.
			position = Math.min(position, Constants.photoModelList.size() - 1);
			adapter.notifyDataSetChanged();
			viewPager.setCurrentItem(position);
			updatePercent();
		} else if (v.getId() == R.id.btn_back_app) {
			finish();
		}
	}
}
