/*
 * Worker thread that runs the same upload-then-submit flow in one pass, with host, paths and
 * timeout supplied by the caller and no signing here. add reads each Uri from the map, loads a
 * thumbnail bounded by image_max_size, sends it as a quality-100 JPEG and collects the returned
 * URLs. It then posts the form fields plus one attach_url per URL. The handler gets HTTP_TAG_OK
 * with null data or HTTP_TAG_ERR with a message.
 */
package cn.mirarel.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.json.JSONObject;

public class HttpThreadWithUplod extends Thread {

	public static final String HTTP_TAG_OK = "HttpThreadWithUplod_OK";
	public static final String HTTP_TAG_ERR = "HttpThreadWithUplod_ERR";
	
	Context context;
	private Handler mHandler;
	private String path_upload;
	private String path_post;
	String[] names;
	String[] values;
	/**
	 * Raw map whose values must be Uri; keys serve only to reach the values.
	 */
	HashMap uris;

	private String hostname;
	int http_timeout_ms;
	int image_max_size;
	double width_vs_height;
	

	public HttpThreadWithUplod(Context context, Handler mHandler, 
			String hostname, String path_upload, String path_post, int timeout_ms,
			String[]param_name, String[]param_value, HashMap uris,
			int image_max_size, double width_vs_height)
	{
		this.context=context;
		this.mHandler=mHandler;
		this.hostname=hostname;
		this.http_timeout_ms=timeout_ms;
		this.path_upload=path_upload;
		this.path_post=path_post;
		names=param_name;
		values=param_value;
		this.uris=uris;
		this.image_max_size=image_max_size;
		this.width_vs_height=width_vs_height;
	}
	
	public void run()
	{
		try
		{
			add();
			mHandler.sendMessage(AppUtil.newMessage(HTTP_TAG_OK, null));
		}catch(Exception e){
			// An FsbException message is shown as is; any other failure, including a map value
			// that is not a Uri, becomes the generic text.
			if(e instanceof FsbException){
				mHandler.sendMessage(AppUtil.newMessage(HTTP_TAG_ERR, e.getMessage()));
			}else{
				mHandler.sendMessage(AppUtil.newMessage(HTTP_TAG_ERR, "系统错误"));
			}
		}
	}
	
	private void add() throws Exception
	{
		ByteArrayOutputStream bos=new ByteArrayOutputStream();
		ArrayList url_list=new ArrayList();		
		// Upload order, and so attach_url order, follows the map's key iteration order, which for
		// a plain HashMap is not insertion order.
		Object[] keys=uris.keySet().toArray();
		for(int ii=0; ii<keys.length; ++ii)
		{
			Uri uri=(Uri)uris.get(keys[ii]);
			Bitmap bmp = PictureUtil.getThumbnail(context, uri, image_max_size);
			bos.reset();
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			// File names use the loop index, e.g. file0.jpg, file1.jpg.
			String json=AppUtil.httpPutFile(hostname, path_upload, "file"+ii+".jpg", bos.toByteArray(), http_timeout_ms);
			JSONObject jobj=new JSONObject(json);
			String result=jobj.getString("result");
	        if(!"ok".equals(result))
	        {
	        	Log.e(getName(),json);
	        	throw new FsbException("上传失败");
	        }
	        String url=jobj.getString("url");
	        url_list.add(url);
		}

		HttpClient httpClient = new HttpClient();
	    PostMethod postMethod=new PostMethod(hostname+path_post);
	    if(names!=null && values!=null && names.length>0&&names.length==values.length)
		{
			for(int ii=0; ii<names.length; ++ii)postMethod.addParameter(names[ii], values[ii]);
		}
		for(int ii=0; ii<url_list.size(); ++ii)
		{
			postMethod.addParameter("attach_url", url_list.get(ii).toString());
		}
		postMethod.getParams().setContentCharset("utf-8");
		httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(http_timeout_ms);  
		httpClient.getHttpConnectionManager().getParams().setSoTimeout(http_timeout_ms);
		int status = httpClient.executeMethod(postMethod); 
		if(status!=200) throw new Exception("http error "+status);
		String json=postMethod.getResponseBodyAsString();
		JSONObject jobj=new JSONObject(json);
		String result=jobj.getString("result");
        // A rejected form reports the same upload-failed text as a rejected image.
        if(!"ok".equals(result))
        {
        	Log.e(getName(),json);
        	throw new FsbException("上传失败");
        }
	}

}
