/*
 * Loads images by relative path through the shared Universal Image Loader instance, prefixing each
 * path with the fsb_app_host string and a slash. The constructor chosen decides the display
 * options: with a resource id, that drawable shows while loading, for an empty URI and on failure;
 * without one, no placeholder is set. Every load method returns at once on a null or empty path.
 */
package cn.mirarel.app.plugin.downloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import cn.mirarel.app.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class DownLoader{
	/**图片加载库**/
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	private DisplayImageOptions defaultDisplayImageOptions;
	
	// 服务器域名
	private String HOST = null;
	
	/**
	 * 获得HOST
	 * @param context 上下文
	 */
	public DownLoader(Context context) {
		HOST = context.getString(R.string.fsb_app_host);
		initOptions();
	}
	
	public DownLoader(Context context , int defaultResource){
		this.HOST = context.getString(R.string.fsb_app_host);
		initOptions(defaultResource);
	}
	
	private void initOptions(){
		// Both option sets cache in memory and on disk, honour EXIF orientation, and decode as
		// RGB_565, which uses two bytes per pixel and has no alpha.
		defaultDisplayImageOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.considerExifParams(true)
		// 设置图片以如何的编码方式显示
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
	}
	
	private void initOptions(int defaultResource){
		defaultDisplayImageOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(defaultResource)
		.showImageForEmptyUri(defaultResource)
		.showImageOnFail(defaultResource)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.considerExifParams(true)
		// 设置图片以如何的编码方式显示
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
	}
	// 返回加载图片的地址
	private String getLoadUrl(String path){
		String url = null;
		if(path != null && !"".equals(path)){
			// For example, "img/a.jpg" becomes HOST + "/img/a.jpg". Null is returned only for null
			// or empty input, which the public methods already filter out.
			url = HOST+"/"+path;
		}
		return url;
	}
	/**
	 * 适用于listview加载图片，防闪屏
	 * @param path 图片相对路径
	 * @param image 图片容器
	 */
	public void downLoadListViewImagePendding(ImageView image , String path){
		if(path == null || "".equals(path))
			return;
		imageLoader.displayImage(getLoadUrl(path), image,
				defaultDisplayImageOptions,
				animateFirstListener);
	}
	
	
	/**
	 * 
	 * 一般图片加载
	 * @param path 图片相对路径
	 * @param image 图片容器
	 */
	public void downLoadImagePendding(ImageView image , String path){
		if(path == null || "".equals(path))
			return;
		// Same call, options and listener as downLoadListViewImagePendding.
		imageLoader.displayImage(getLoadUrl(path), image,
				defaultDisplayImageOptions,
				animateFirstListener);
	}

	/**
	 * 直接加载图片， 本质上最终是调用了displayImage(), 最终回调还是 ImageLoadingListener
	 * @param path 图片相对路径
	 * @param imageLoadingListener 首次加载ui变化类
	 */
	public void loadImage(final String path , ImageLoadingListener imageLoadingListener){
		if(path == null || "".equals(path))
				return;
		// 这个方法是直接加载一张网络上的图片，不会对imageview进行操作 listener是控出加载的各种状态回调事件
		imageLoader.loadImage(getLoadUrl(path), imageLoadingListener);
	}


	/**
	 * 防止闪屏
	 *
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Static, so the URIs are shared by every DownLoader; entries are only added, and contains
		 * scans the whole list.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());


		/**
		 * 加载完成后的调用监听
		 */
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				//判断是否已经加载过了
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(view, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
	
	
	
	


}
