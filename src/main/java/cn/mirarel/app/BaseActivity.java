/*
 * Shared base for activities that holds an optional DownLoader and a loading dialog.
 * downLoaderListener must run before downLoadImagePendding or loadImage, because the field starts
 * null and those calls pass straight through to it.
 */
package cn.mirarel.app;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import cn.mirarel.app.plugin.downloader.DownLoader;

import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

// 基础Activity
public class BaseActivity extends Activity{
	
	private LoadingDialog loading = null;
	
	private DownLoader downLoader = null;
	
	public void downLoaderListener(){
		downLoader = new DownLoader(this);
	}
	
	public void downLoaderListener(int options){
		downLoader = new DownLoader(this, options);
	}
	
	public void downLoadImagePendding(ImageView iv, String url) {
		downLoader.downLoadImagePendding(iv, url);
	}

	public void loadImage(String url , ImageLoadingListener listener) {
		downLoader.loadImage(url, listener);
	}
	
	// 返回按钮
	public void returnClick(View view) {
		finish();
	}

	// 从相册选择图片，结果回到请求码2001
	public void addPicture(View view) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, 2001);
	}

	/**
	 * Each call replaces the field, so stopLoading only dismisses the most recently created
	 * dialog.
	 */
	public void startLoading() {
		loading = new LoadingDialog(this, "正在处理中", R.drawable.loading);
		loading.show();
	}

	/**
	 * Clearing the field makes a second stopLoading do nothing.
	 */
	public void stopLoading() {
		if (loading != null) {
			loading.dismiss();
			loading = null;
		}
	}

}
