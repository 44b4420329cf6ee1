/*
 * Static helpers for taking a camera photo into a new DCIM file and for showing a short toast.
 */
package cn.mirarel.app.plugin.photo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;

public class Util {

	/**
	 * 拍照保存的文件
	 */
	public static File cameraFile;

	/**
	 * 拍照，照片写入新文件，结果回到请求码2001
	 */
	public static void selectPicFromCamera(Activity activity) {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		// The result of mkdirs is ignored; a directory that already exists is fine.
		dir.mkdirs();
		// The file is named with a millisecond timestamp. cameraFile is static so the caller can
		// find the photo once the result returns.
		cameraFile = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
		activity.startActivityForResult(intent, 2001);
	}

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
