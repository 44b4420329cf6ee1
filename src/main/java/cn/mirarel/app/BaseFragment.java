/*
 * Fragment base that wraps a DownLoader built from the fragment's context. Call downLoaderListener
 * once a context exists and before any image call, since the field starts null.
 */
package cn.mirarel.app;

import android.annotation.SuppressLint;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import cn.mirarel.app.plugin.downloader.DownLoader;

import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

// 基础Fragment
@SuppressLint("NewApi")
public class BaseFragment extends Fragment {

	private DownLoader downLoader = null;

	public void downLoaderListener() {
		downLoader = new DownLoader(getContext());
	}

	public void downLoaderListener(int options) {
		downLoader = new DownLoader(getContext(), options);
	}

	/**
	 * Synchronized on the fragment, so concurrent callers hand their requests over one at a time.
	 */
	public synchronized void downLoadImagePendding(ImageView iv, String url) {
		downLoader.downLoadImagePendding(iv, url);
	}

	public void loadImage(String url, ImageLoadingListener listener) {
		downLoader.loadImage(url, listener);
	}

}
