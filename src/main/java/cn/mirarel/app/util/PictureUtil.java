/*
 * Decodes an image from a content URI and shrinks it proportionally so its longer side is at most
 * maxSize pixels. It throws FsbException when the stream does not decode to a bitmap.
 */
package cn.mirarel.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.InputStream;

public class PictureUtil {

	/**
	 * 读出uri指向的图片，缩小到长边不超过maxSize像素
	 */
	public static Bitmap getThumbnail(Context context, Uri uri, int maxSize) throws Exception {
		InputStream in = context.getContentResolver().openInputStream(uri);
		Bitmap bmp = BitmapFactory.decodeStream(in);
		in.close();
		if (bmp == null) throw new FsbException("图片读取失败");
		return scaleDown(bmp, maxSize);
	}

	/**
	 * 长边超过maxSize像素时按比例缩小，保留整张图片，不放大
	 */
	public static Bitmap scaleDown(Bitmap bmp, int maxSize) {
		int longer = Math.max(bmp.getWidth(), bmp.getHeight());
		if (longer <= maxSize) return bmp;
		// Example: 4000x3000 with maxSize 800 gives 800x600. Integer division rounds each side
		// down.
		return Bitmap.createScaledBitmap(bmp, bmp.getWidth() * maxSize / longer, bmp.getHeight() * maxSize / longer, true);
	}
}
