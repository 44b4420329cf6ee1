/*
 * Loads images, given as paths relative to the host string resource, into ImageViews through the
 * Universal Image Loader singleton. Every display uses one option set: a placeholder while
 * loading, memory and disk caching, EXIF handling and RGB_565 bitmaps. A shared listener fades
 * each URI in the first time it is shown. The two constructors differ only in the placeholder
 * resource.
 */
package cn.mirarel.app.util;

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

/**
 * 图片的下载
 *
 */
public class DownLoader {
	
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions defaultDisplayImageOptions;
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	private String HOST = null;
	
	public DownLoader(Context context){//构造函数初始化配置
		HOST = context.getString(R.string.fsb_app_host);//返回代表服务器的URL
		// Uses b1_image_loading as the placeholder when the caller gives none.
		initOptions(R.drawable.b1_image_loading);
	}
	
	public DownLoader(Context context,int defaultConfig){
		HOST = context.getString(R.string.fsb_app_host);
		initOptions(defaultConfig);
	}
	
	private void initOptions(int defaultResource) {
		 // RGB_565 stores two bytes per pixel and drops alpha, halving memory compared with
		 // ARGB_8888.
		 defaultDisplayImageOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(defaultResource)
			.cacheInMemory(true)//缓存到内存
			.cacheOnDisc(true)//缓存到文件系统
			.considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
	}
	
	private String getLoadUrl(String url) {
		// Joins the host and the path with "/", so "img/a.png" becomes HOST + "/img/a.png"; a null
		// or empty path yields null.
		if(url != null && !"".equals(url)){
			return HOST + "/" + url;
		}
		return null;
	}
	
	public void downLoadListViewImagePendding(ImageView imageView,String imagePath)
	{
		// Has the same body as downLoadImagePendding.
		imageLoader.displayImage(getLoadUrl(imagePath), imageView,defaultDisplayImageOptions, animateFirstListener);
	}
	
	public void downLoadImagePendding(ImageView imageView,String imagePath)
	{
		imageLoader.displayImage(getLoadUrl(imagePath), imageView,defaultDisplayImageOptions, animateFirstListener);
	}
	
	public void loadImage(String imagePath,ImageLoadingListener imageLoadingListener){
		imageLoader.loadImage(getLoadUrl(imagePath), imageLoadingListener);
	}

	/**
	 * 图片下载完成之后以动画的方式显示
	 *
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
		
		/**
		 * Static, so it is shared by every DownLoader; it grows by one entry per new URI and is
		 * never cleared here.
		 */
		final static List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null ) {
				// Only the first completed load of a URI fades in; later displays of it appear at
				// once.
				if (!displayedImages.contains(imageUri)){
					FadeInBitmapDisplayer.animate(view, 500);//以动画的方式显示图片
					displayedImages.add(imageUri);
				}
			}
		}
	}

}
