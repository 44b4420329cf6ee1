/*
 * Base activity that lets a subclass attach a photo-picking grid. loadPhotoPlugin must run first,
 * since it creates the adapter and the chooser dialog that the click and result handlers use.
 * Selected paths live in the static Constants.photoModelList, which GdAdapter also reads. Tapping
 * the add cell opens the dialog to shoot with the camera or open PhotoSelectorActivity, and
 * tapping a photo opens PhotoPreviewActivity. Each returning result refreshes the grid, the camera
 * result also appends the new file's path, and onDestroy clears the list.
 */
package cn.mirarel.app.plugin.photo;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import cn.mirarel.app.BaseActivity;
import cn.mirarel.app.R;
import cn.mirarel.app.plugin.photo.photoselector.ui.PhotoPreviewActivity;
import cn.mirarel.app.plugin.photo.photoselector.ui.PhotoSelectorActivity;
import cn.mirarel.app.plugin.photo.photoselector.util.CommonUtils;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片加载插件，使用插件的方法参照{@link #loadPhotoPlugin(GridView gd ,int maxPhoto)} 介绍
 * 1.如显示已有的图片，通过{@link Constants#photoModelList}获取路径，使用 {@link ImageLoader#displayImage(String, android.widget.ImageView)} ,注意，需要在路径前面加上file://
 * 
 */
public class PhotoPluginActivity extends BaseActivity implements AdapterView.OnItemClickListener{
	private GdAdapter adapter;
	private GridView gridView;
	/**
	 * Photo limit passed to the adapter, to the selector as key_max, and to the camera check; it
	 * stays 0 until loadPhotoPlugin runs.
	 */
	private int MAX_PHOTOS = 0;
	private Dialog dialog_choose_img_way;
	/**
	 * Bitmaps decoded from the shared path list; filled only by updateTempSelectBitmap.
	 */
	private List<Bitmap> tempSelectBitmap = new ArrayList<Bitmap>();
	/**
	 * 添加所有图片关联的加载控件,如果只使用本 {@link PhotoPluginActivity}加载图片，只需要显示一个
	 * {@link GridView}控件即可
	 * 
	 * @param gd
	 *            展示图片所用的控件
	 * @param maxPhoto
	 *            传递图片的最大数量
	 */
	protected void loadPhotoPlugin(GridView gd,int maxPhoto) {
		gridView = gd;
		MAX_PHOTOS = maxPhoto;
		adapter = new GdAdapter(this,MAX_PHOTOS);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
		
		loadChooseImageDialog();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// The cell whose index equals the list size is the add button, so with 3 photos position 3
		// opens the dialog.
		if (position == Constants.photoModelList.size()) {
			dialog_choose_img_way.show();
		} else {
			Bundle bundle = new Bundle();
			bundle.putString("photos", "flag");
			bundle.putInt("position", position);
			// Request code 3001 comes back to onActivityResult, which refreshes the grid.
			CommonUtils.launchActivityForResult(this,PhotoPreviewActivity.class, bundle, 3001);
		}
	}

	private void enterChoosePhoto() {
		Intent intent = new Intent(this,
				PhotoSelectorActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("key_max", MAX_PHOTOS);
		startActivityForResult(intent,1001);
	}

	/**
	 * Sends the user to the home screen instead of finishing, so the activity and its selected
	 * paths stay alive.
	 */
	public void onBackPressed() {
		// 按返回让程序隐藏
		Intent i1 = new Intent(Intent.ACTION_MAIN);
		i1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i1.addCategory(Intent.CATEGORY_HOME);
		startActivity(i1);
	}

	private void loadChooseImageDialog() {
		dialog_choose_img_way = new Dialog(this,R.style.MyDialogStyle);
		dialog_choose_img_way.setContentView(R.layout.plugin_image_dialog_choose_img);
		dialog_choose_img_way.setCanceledOnTouchOutside(true);
		dialog_choose_img_way.findViewById(R.id.other_view).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog_choose_img_way.cancel();
					}
				});
		dialog_choose_img_way.findViewById(R.id.choose_by_camera)
				.setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog_choose_img_way.cancel();
								// Camera capture is refused once the limit is reached; the local
								// selector gets the limit through key_max instead.
								if(Constants.photoModelList.size() == MAX_PHOTOS){
									Toast.makeText(PhotoPluginActivity.this, "最多上传"+MAX_PHOTOS+"张" , Toast.LENGTH_SHORT).show();
								}else{
									Util.selectPicFromCamera(PhotoPluginActivity.this);
								}
							}
						});
		dialog_choose_img_way.findViewById(R.id.choose_by_local)
				.setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog_choose_img_way.cancel();
								enterChoosePhoto();
							}
						});
		dialog_choose_img_way.findViewById(R.id.dialog_cancel)
				.setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog_choose_img_way.cancel();
							}
						});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// 选择完本地图片
		case 1001:
			 // Only redraws the grid, which rereads Constants.photoModelList.
			 adapter.notifyDataSetChanged();
			break;
		// 启动拍照后的回调
		case 2001:
			// Success is judged only by whether Util.cameraFile points to an existing file,
			// whatever the result code.
			if (Util.cameraFile != null	&& Util.cameraFile.exists()) {
				String str_choosed_img = Util.cameraFile.getAbsolutePath();
				Constants.photoModelList.add(str_choosed_img);
				adapter.notifyDataSetChanged();
				// Scanning the new file adds it to the device media store so galleries can list
				// it.
				MediaScannerConnection.scanFile(this, new String[] {str_choosed_img }, null, null);
			} else {
				Util.showToast(this, "获取照片失败，请重试");
			}
			break;
		case 3001:
			adapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 根据{@link Constants#photoModelList}同步加载图片，重新填充 Bitmap 列表，
	 * 加载失败的图片不会加入列表
	 */
	protected void updateTempSelectBitmap(){
		// Loads each image on the calling thread and skips failed loads, so a bitmap's index here
		// can differ from its photo's index in the path list.
		tempSelectBitmap.clear();
		Bitmap bitmap = null;
		for(String str : Constants.photoModelList){
			if ((bitmap = ImageLoader.getInstance().loadImageSync("file://" + str)) != null) {
				tempSelectBitmap.add(bitmap);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		cleanSelectBitmap();
	}
	
	/**
	 * 清除已选图片路径和Bitmap，处理完成后一定要调用，释放内存
	 */
	protected void cleanSelectBitmap(){
		// Clears the static list, so every reader of Constants.photoModelList, GdAdapter included,
		// sees no photos afterwards.
		Constants.photoModelList.clear();
		tempSelectBitmap.clear();
	}
	
	public List<Bitmap> getTempSelectBitmap() {
		return tempSelectBitmap;
	}

	public void setTempSelectBitmap(List<Bitmap> tempSelectBitmap) {
		this.tempSelectBitmap = tempSelectBitmap;
	}

	protected int getSelectBitmapSize(){
		return Constants.photoModelList.size();
	}
}
