/*
 * Recursively scans the public DCIM and Pictures directories for .jpg, .jpeg and .png files and
 * shows them in a checkable grid. A tap toggles a photo in selected, but new picks are refused
 * once the paths already in Constants.photoModelList plus this page's picks reach max. The confirm
 * button appends the picks to the shared list and finishes with RESULT_OK; back finishes without
 * touching the list.
 */
package cn.mirarel.app.plugin.photo.photoselector.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import cn.mirarel.app.R;
import cn.mirarel.app.plugin.photo.Constants;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 从手机的相册目录(DCIM、Pictures)选图，连同已选的最多key_max张，选中的路径追加到
 * {@link Constants#photoModelList}
 */
public class PhotoSelectorActivity extends Activity implements AdapterView.OnItemClickListener {

	private final List<String> photos = new ArrayList<String>();
	private final List<String> selected = new ArrayList<String>();
	/**
	 * Cap on the total number of chosen images, taken from the key_max extra, 9 by default.
	 */
	private int max;
	private BaseAdapter adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return photos.size();
		}

		@Override
		public Object getItem(int position) {
			return photos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// A row is inflated only when it is not recycled; the image and check state are
				// rebound on every call.
				convertView = LayoutInflater.from(PhotoSelectorActivity.this).inflate(R.layout.plugin_image_layout_photoitem, parent, false);
			}
			ImageLoader.getInstance().displayImage("file://" + photos.get(position), (ImageView) convertView.findViewById(R.id.iv_photo_lpsi));
			((CheckBox) convertView.findViewById(R.id.cb_photo_lpsi)).setChecked(selected.contains(photos.get(position)));
			return convertView;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.plugin_image_activity_photoselector);
		max = getIntent().getIntExtra("key_max", 9);
		// Both scans finish before the grid is bound, so the adapter starts with the full list.
		findPhotos(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
		findPhotos(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
		GridView grid = (GridView) findViewById(R.id.gv_photos_ar);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(this);
		findViewById(R.id.bv_back_lh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.btn_right_lh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Constants.photoModelList.addAll(selected);
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	private void findPhotos(File dir) {
		File[] files = dir.listFiles();
		// listFiles gives null for a directory it cannot list, and such a directory is skipped.
		if (files == null) return;
		for (File file : files) {
			// The name is lowercased so extensions match in any case, for example IMG.JPG.
			String name = file.getName().toLowerCase();
			if (file.isDirectory()) {
				findPhotos(file);
			} else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
				photos.add(file.getAbsolutePath());
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String photo = photos.get(position);
		if (selected.contains(photo)) {
			selected.remove(photo);
		} else if (Constants.photoModelList.size() + selected.size() >= max) {
			Toast.makeText(this, getString(R.string.only_choose_num, max), Toast.LENGTH_SHORT).show();
		} else {
			selected.add(photo);
		}
		// The refresh redraws the check marks after every tap.
		adapter.notifyDataSetChanged();
	}
}
