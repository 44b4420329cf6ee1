/*
 * Posts a reply to a topic on its own thread: each picked image is scaled, encoded as JPEG and
 * uploaded first, its returned URL replaces the image's key in the reply text, then the text and
 * every URL are sent in one form POST. The caller learns the outcome only through the Handler, as
 * a message tagged ok, or tagged err with a message.
 */
package cn.mirarel.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import cn.mirarel.app.util.AppUtil;
import cn.mirarel.app.util.FsbException;
import cn.mirarel.app.util.PictureUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.json.JSONObject;

class TopicReplyThread extends Thread{

	public static final String HTTP_TAG_OK = "ok";
	public static final String HTTP_TAG_ERR = "err";

	private Handler mHandler;

	private String hostname;
	private String path_upload;
	private String path_post;
	int http_timeout_ms;
	String topicid;
	String content;
	/**
	 * Keys are matched against content through their toString; values must be Uris, or the cast in
	 * add throws.
	 */
	HashMap uris;
	Context context;
	
	int image_max_size;

	public TopicReplyThread(Context context, Handler mHandler, String hostname,
			String path_upload,String path_post,int http_timeout_ms,String topicid,String content,HashMap uris,int image_max_size) {
		super();
		this.context = context;
		this.mHandler = mHandler;
		this.hostname = hostname;
		this.http_timeout_ms = http_timeout_ms;
		this.path_upload = path_upload;
		this.path_post = path_post;
		this.topicid = topicid;
		this.content = content;
		this.uris = uris;
		
		this.image_max_size = image_max_size;
	}

	@Override
	public void run() {
		try {
			add();
			mHandler.sendMessage(AppUtil.newMessage(HTTP_TAG_OK,null));
		} catch (Exception e) {
			// Only an FsbException's text is passed on as is; JSON, HTTP and other failures get a
			// fixed text.
			if (e instanceof FsbException)
				mHandler.sendMessage(AppUtil.newMessage(HTTP_TAG_ERR,e.getMessage()));
			else
				mHandler.sendMessage(AppUtil.newMessage(HTTP_TAG_ERR,"系统错误"));
		}
	}
	
	private void add() throws Exception {

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		//upload pics
			ArrayList url_list = new ArrayList();
			Object[] keys = uris.keySet().toArray();
			for(int ii=0;ii<keys.length;ii++){
				Uri uri = (Uri) uris.get(keys[ii]);
				Bitmap bmp = PictureUtil.getThumbnail(context, uri, image_max_size);
				// One buffer serves every image; reset keeps earlier pictures out of this upload.
				bos.reset();
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				// Names follow the loop index, e.g. file0.jpg, file1.jpg, in HashMap key order.
				String response = AppUtil.httpPutFile(hostname,path_upload, "file"+ii+".jpg", bos.toByteArray(), http_timeout_ms);
				JSONObject json = new JSONObject(response);
				String result = json.getString("result");
				if(! "ok".equals(result) ){
					Log.e(getName(),response);
					throw new FsbException("上传失败");
				}
				String url = json.getString("url");
				url_list.add(url);
				// Each match of the key, read as a regular expression, becomes a backquoted image-
				// marker holding the URL.
				content = content.replaceAll(keys[ii].toString(), "`image-"+url+"`");
			}
		//post reply
		HttpClient httpClient = new HttpClient();
		PostMethod post = new PostMethod(hostname + path_post);

		post.addParameter("topicid", topicid);
		post.addParameter("content", content);
		// attach_url repeats once per uploaded image, in upload order.
		for(int ii=0;ii<url_list.size();ii++){
			post.addParameter("attach_url", url_list.get(ii).toString());
		}

		post.getParams().setContentCharset("utf-8");

		httpClient.getHttpConnectionManager().getParams()
				.setConnectionTimeout(http_timeout_ms);
		httpClient.getHttpConnectionManager().getParams().setSoTimeout(http_timeout_ms);

		int status = httpClient.executeMethod(post);
		// A non-200 status throws a plain Exception, so run reports the fixed text.
		if (status != 200)
		   throw new Exception("http error "+status);

		String response = post.getResponseBodyAsString();
		JSONObject json = new JSONObject(response);
		String result = json.getString("result");
		if(!"ok".equals(result)){
			Log.e(getName(),response);
			throw new FsbException("上传失败");
		}
	}
	
}
