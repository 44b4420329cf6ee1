/*
 * Plain record of a download request: a key, a URL and a Handler.
 */
package cn.mirarel.app;

import android.os.Handler;

class DownloadItem {
	public Object key; //标识
	public String url;
	public Handler handler;
}
