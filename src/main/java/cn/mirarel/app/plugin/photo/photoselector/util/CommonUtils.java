/*
 * Starts an activity of the given class for a result, copying the bundle's extras into the intent
 * only when a bundle is passed.
 */
package cn.mirarel.app.plugin.photo.photoselector.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CommonUtils {

	public static void launchActivityForResult(Activity activity, Class<?> cls, Bundle bundle, int requestCode) {
		Intent intent = new Intent(activity, cls);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		activity.startActivityForResult(intent, requestCode);
	}
}
