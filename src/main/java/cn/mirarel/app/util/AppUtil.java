/*
 * Static helpers: phone-number checking, MD5 hex digests, random GUIDs and the signed query suffix
 * built from them, blocking HTTP POSTs of form fields or of a single multipart file, wrapping
 * results into Handler Messages, dp/px and screen-width conversions, and lookups between the
 * parallel topic name and id tables. The only state is those two tables. Each HTTP call builds its
 * own HttpClient and blocks the calling thread until it gets a response or times out.
 */
package cn.mirarel.app.util;

import android.content.Context;
import android.graphics.Point;
import android.os.Message;
import android.view.WindowManager;

import java.security.MessageDigest;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.ByteArrayPartSource;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.PartSource;

public class AppUtil {
	//topic
	public static String[] Topic_Name={"考古", "收藏", "文玩", "历史", "民俗", "音律", "书画", "瓷器", "文学", "野史", "探险", "木器", "文艺", "科学", "其他"};
	/**
	 * Parallel to Topic_Name: index i of each array describes the same topic, so both must keep
	 * the same length and order; ids are stored as strings and parsed only by getTopicIdByName.
	 */
	public static String[]Topic_Id={"100","110","120","200","210","220","300","310","320","400","410","420","500","510","999"}; 

	public static boolean isMobileNO(String mobiles) {
	    // Accepts exactly 11 digits: 13 with any third digit, 15 with any digit but 4 (the class
	    // also excludes ',' and non-digits), or 18 with 0 or 5–9, then eight more digits; e.g.
	    // 13812345678 matches, while 15412345678 and 1381234567 do not.
	    Pattern p = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$");
	    Matcher m = p.matcher(mobiles);
	    return m.matches();
	}
	public static String md5(byte[]source) throws Exception
	{       
	    String ret="";   
	    MessageDigest md5 = MessageDigest.getInstance("MD5");  
	    // Each digest byte becomes two lowercase hex digits, giving a 32-character string for
	    // MD5's 16 bytes.
	    for(byte b : md5.digest(source)){  
	        // toHexString sign-extends negative bytes, so -1 gives "ffffffff" and only the last
	        // two characters are kept; small positive bytes such as 10 give "a" and are padded to
	        // "0a".
	        String c=Integer.toHexString(b);
	        int len=c.length();
	        if(len==1)c="0"+c;
	        else if(len>2)c=c.substring(len-2);
	        else if(len!=2)throw new Exception("error digest");
	        ret+=c;  
	    }         
	    return ret;  
	} 
	
	public static String getGUID() throws Exception
	{               
	    return UUID.randomUUID().toString();
	} 
	
	/**
	 * 已登录用户的请求签名，追加到以查询串结尾的路径后："&userid=..&random=..&randomkey=.."。
	 * randomkey 是 userid+random+userkey 重复两遍的 md5，random 每次新取。
	 */
	public static String signParameter(UserInfo ui) throws Exception
	{
		String random = getGUID();
		// The key itself never appears in the returned string, only the digest of
		// userid+random+key written twice; because random is fresh on each call, two signatures
		// for the same user differ.
		String randomkey = ui.getUserId() + random + ui.getUserKey() + ui.getUserId() + random + ui.getUserKey();
		return "&userid=" + ui.getUserId() + "&random=" + random + "&randomkey=" + md5(randomkey.getBytes());
	}

	/**
	 * Always sends a POST despite the name.
	 */
	public static String httpGetPost(String hostname, String path, String[]param_name, String[]param_value, int timeout_ms) throws Exception
	{
		HttpClient httpClient = new HttpClient();
		PostMethod post=new PostMethod(hostname+path);
		// Fields are added only when both arrays are non-null, non-empty and equally long;
		// otherwise the request goes out with no form fields at all.
		if(param_name!=null && param_value!=null && param_name.length>0&&param_name.length==param_value.length)
		{
			for(int ii=0; ii<param_name.length; ++ii)post.addParameter(param_name[ii], param_value[ii]);
		}
		// Makes non-ASCII field values such as Chinese text form-encode as UTF-8 bytes.
		post.getParams().setContentCharset("utf-8");
		// The same value bounds connecting and each socket read, so a slow reply can take longer
		// than timeout_ms in total as long as each read makes progress.
		httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(timeout_ms);
		httpClient.getHttpConnectionManager().getParams().setSoTimeout(timeout_ms);
		int status = httpClient.executeMethod(post); 
		// Any status but 200, redirects included, is raised as an exception carrying the code; the
		// body is read only on success.
		if(status!=200) throw new Exception("http error "+status);
		return post.getResponseBodyAsString();	
	}
	
	/**
	 * Uploads fdata as one multipart file part whose part name and file name are both fname, with
	 * the same timeout and 200-only rule as httpGetPost.
	 */
	public static String httpPutFile(String hostname, String path, String fname, byte[] fdata, int timeout_ms) throws Exception
	{
		HttpClient httpClient = new HttpClient();
        PostMethod post=new PostMethod(hostname+path);
        PartSource src = new ByteArrayPartSource(fname, fdata);     
        Part[] parts = { new FilePart(fname, src) };             
        post.setRequestEntity(new MultipartRequestEntity(parts,post.getParams()));
        httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(timeout_ms);  
        httpClient.getHttpConnectionManager().getParams().setSoTimeout(timeout_ms);
        int status = httpClient.executeMethod(post); 
        if(status!=200) throw new Exception("http error "+status);
		return post.getResponseBodyAsString();
	}
	
	/**
	 * Puts tag and data into an AppMsgData on Message.obj so one handler can tell replies apart by
	 * tag; what stays 0.
	 */
	public static Message newMessage(String tag, Object data)
	{
		Message msg=new Message();
		msg.obj=new AppMsgData(tag, data);
		return msg;
	}
	
	/**
	 * Like the two-argument form but also sets what, which HttpThread uses to tell apart several
	 * requests sharing a tag.
	 */
	public static Message newMessage(String tag, int what, Object data)
	{
		Message msg=new Message();
		msg.what=what;
		msg.obj=new AppMsgData(tag, data);
		return msg;
	}
	
	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 */
	public static int dp2px(Context context, float dpValue) { 
	   final float scale = context.getResources().getDisplayMetrics().density; 
	   // Adding 0.5 before the int cast rounds to nearest for non-negative values: at density 2.0,
	   // 10.3dp gives 20.6+0.5=21.1, so 21 px.
	   return (int) (dpValue * scale + 0.5f); 

	}
	
	/**
	  * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
	  */
	public static int px2dp(Context context, float pxValue) { 
	   final float scale = context.getResources().getDisplayMetrics().density; 
	   // Same rounding in reverse: 301 px at density 3.0 gives 100.33+0.5, so 100 dp.
	   return (int) (pxValue / scale + 0.5f); 
	} 
	
	 /**
	* 获取屏幕的宽,px为单位
	*/
	public static int getScreenWidthByPixel(Context context){
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Point outSize = new Point();
		// getSize fills outSize with the default display's width and height in pixels; only x is
		// returned.
		wm.getDefaultDisplay().getSize(outSize);
		return outSize.x;
	}
	
	 /**
	* 获取屏幕的宽，dp为单位
	*/
	public static int getScreenWidthByDp(Context context){
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Point outSize = new Point();
		wm.getDefaultDisplay().getSize(outSize);
		// Converts the pixel width through px2dp, so the result carries its rounding.
		return px2dp(context, outSize.x);
	}
	
	/**
	* 将话题名称转换成id
	*/
	public static int getTopicIdByName(String topicName){
		// The index of the matching name picks the id, e.g. "收藏" is index 1, so "110" is parsed to
		// 110.
		for (int ii=0; ii<Topic_Name.length; ++ii){
			if (Topic_Name[ii].equals(topicName)){
				return Integer.parseInt(Topic_Id[ii]);
			}
		}
		// 0 is not among the ids, so it marks an unknown name, null included.
		return 0;
	}

	/**
	* 将话题id转换成名称
	*/
	public static String getTopicNameById(Object topicId) {
		for (int ii=0; ii<Topic_Id.length; ++ii){
			// String.equals matches only another String, so an Integer 100 yields "unknown" while
			// "100" yields "考古"; null also gives "unknown".
			if (Topic_Id[ii].equals(topicId)) {
				return Topic_Name[ii];
			}
		}
		return "unknown";
	}
	
	/**
	* 将用户头像链接转换成动态大小。 tiny 和 small保持不变。
	*/
	public static String FormatUserImage(String url){
		// URLs already carrying a sized suffix after position 0 are kept; otherwise every ".jpg"
		// is replaced, e.g. "a/b.jpg" becomes "a/b_small.jpg".
		if (url.indexOf("_tiny.jpg")>0 || url.indexOf("_small.jpg")>0) return url;
		else return url.replaceAll("\\.jpg", "_small.jpg");
	}
}
