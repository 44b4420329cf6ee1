/*
 * Downloads an APK from the URL passed in the "apkUri" extra on a background thread, writes it to
 * the Download folder on external storage, then opens it with the package installer. While the
 * copy runs, the loop posts the speed, percentage and elapsed seconds to mHandler, which shows
 * them in downloadingInfo.
 */
package cn.mirarel.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class LoadApkActivity extends Activity {
	ProgressBar progressBar;// 进度条
	static TextView downloadingInfo;// 下载进度动态信息
	private static Toast mToast = null;
	/**
	 * A fixed name, so every download overwrites the previous file.
	 */
	final String fileName = "fsbapp.apk";// 下载后的文件名称

	
	public static final String rootDirectry = Environment.getExternalStorageDirectory().getPath()
			+ "/Download";// SDCard/Download/文件名

	// 更新下载信息
	@SuppressLint("HandlerLeak")
	private Handler mHandler =new Handler(){
		@Override 
		public void handleMessage(Message msg) { 
			// obj carries the speed in KB/s, arg1 the percentage and arg2 the elapsed seconds, as
			// set in downLoadFile.
			downloadingInfo.setText(msg.obj + "KB/S"+ "  "
					+ msg.arg1 + "%" + " " + formatTime(msg.arg2)); 
			if(msg.arg1==100){
				showToast(LoadApkActivity.this,"下载完成",Toast.LENGTH_SHORT);
			}
		} 
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_load_apk);
		// 初始化参数
		progressBar = (ProgressBar) findViewById(R.id.download_progressbar);// 进度条
		downloadingInfo = (TextView) findViewById(R.id.progress_text);// 下载进度动态信息
		// 获取安装包路径
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			String apkUri = bundle.getString("apkUri");
			// 开始下载
			startDownLoad(apkUri);
		}
	}
	
	// 转换时间格式

		public static String formatTime(int time) {
			// For example, 125 gives "2分 5秒", while 45 gives "45s".
			if (time < 60) {
				return time + "s";
			} else {
				return time / 60 + "分 "+ time%60+"秒";
			}
		}

		public static void showToast(Context context,String content,int duration) {
			// One Toast is kept and reused, so a new message replaces the one on screen instead of
			// queuing behind it.
			if (mToast == null) {
				mToast = Toast.makeText(context, content, duration);
			} else {
				mToast.setText(content);
				mToast.setDuration(duration);
			}
			mToast.show();
		}


	/**
	 * 开始下载安装包
	 */
	public void startDownLoad(final String url) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				File file = downLoadFile(url);
				// A null file means the download failed, so the installer is not started.
				if (file != null) {
					InstallApk(file);
				}
			}
		}).start();
	}

	/**
	 * 安装apk
	 */
	public void InstallApk(File file) {
		Intent intent = new Intent();
		// 执行动作
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		// 执行的数据类型
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}

	/**
	 * 下载文件
	 */
	public File downLoadFile(final String apkUrl) {
		InputStream inputStream = null;
		File tmpFile = new File(rootDirectry);
		if (!tmpFile.exists()) {
			tmpFile.mkdir();
		}

		File file = null;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(apkUrl)
					.openConnection();
			inputStream = connection.getInputStream();

			int size = connection.getContentLength();// 需要下载的文件大小
			// The progress bar counts bytes, using the file's current length as its progress.
			progressBar.setMax(size);

			file = new File(rootDirectry + "/" + fileName);
			FileOutputStream fos = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
			int numRead = 0;
			// 连接
			connection.connect();
			long starttime = System.currentTimeMillis();
			while (inputStream != null
					&& (numRead = inputStream.read(buffer)) > 0) {
				fos.write(buffer, 0, numRead);
				progressBar.setProgress((int) file.length());

				// 计算下载时间
				long stoptime = System.currentTimeMillis();
				long time = (stoptime - starttime) / 1000;

				// Nothing is reported during the first second, which also avoids dividing by zero.
				// For example, 2,048,000 bytes after 4 s gives 500 KB/s, and 1,000,000 of
				// 4,000,000 bytes gives 25%.
				if (time != 0) {
					// Without a content length the share stays at 0.
					int baifenbi = size > 0 ? (int) (file.length()*100 /size) : 0;
					int speed =(int) (file.length() / 1024/time);
					int spendTime = (int) (stoptime - starttime) / 1000;

					Message msg=new Message();
					msg.obj=speed;
					msg.arg1=baifenbi;
					msg.arg2=spendTime;
					
					mHandler.sendMessage(msg);// 发送消息
				}
			}
			connection.disconnect();
			fos.close();
			inputStream.close();

		} catch (MalformedURLException e) {
			// A bad URL fails before file is assigned, so null is returned here as well.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// A broken download is not handed to the installer.
			file = null;
		}
		return file;
	}
}
