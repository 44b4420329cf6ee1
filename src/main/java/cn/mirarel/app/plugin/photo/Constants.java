/*
 * Static list of chosen image paths shared by the selector and preview pages.
 */
package cn.mirarel.app.plugin.photo;

import java.util.ArrayList;
import java.util.List;

public class Constants {

	/**
	 * 已选图片的绝对路径，选图和预览页面通过它交回结果
	 */
	public static List<String> photoModelList = new ArrayList<String>();
}
