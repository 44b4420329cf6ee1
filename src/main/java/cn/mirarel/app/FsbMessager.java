/*
 * A background thread that fetches one URL with GET over and over and forwards each successful
 * response body to a Handler tagged MESSAGE_TAG. The constructor sets both timeouts, run loops
 * until terminate is called, and every pass, whether it succeeds or fails, is followed by a
 * 3-second wait.
 */
package cn.mirarel.app;

import android.os.Handler;

import cn.mirarel.app.util.AppUtil;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * fsb message pump: polls the server and forwards replies to the handler
 */
public class FsbMessager extends Thread {

	public static final String MESSAGE_TAG="fsb_messager";
	
	private boolean terminated=false;
	private HttpClient httpClient=null;
	private String httppath;
	private Handler handler;
	
	
	
	/**
	 * construct
	 * @param httppath
	 */
	public FsbMessager(String httppath,Handler handler,int timeout_ms)
	{
		httpClient=new HttpClient();
		httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(timeout_ms);
		httpClient.getHttpConnectionManager().getParams().setSoTimeout(timeout_ms);
		
		
		this.httppath=httppath;
		this.handler=handler;
	}
	
	
	
	
	/**
	 * terminate thread
	 */
	public void terminate()
	{
		this.terminated=true;
	}
	
	
	
	/**
	 * thread run
	 */
	public void run()
	{
		// A single GetMethod is reused for every poll.
		GetMethod hssClient=new GetMethod(httppath);
		int httpResult=0;
		String messageText=null;
		
		while(!terminated)
		{
			try
			{
				//// http action
				httpResult=this.httpClient.executeMethod(hssClient);
				// Only status 200 is forwarded. Any other status is thrown as an exception so that
				// it takes the same wait-and-retry path as network errors.
				if(httpResult==200)
				{
					messageText=hssClient.getResponseBodyAsString();
					handler.sendMessage(AppUtil.newMessage(
							MESSAGE_TAG,
							messageText
							));
					//// wait
					this.sleep(3000);
				}
				else
				{
					//// http action error wait
					throw new Exception("http error "+httpResult);
				}
			}
			catch(Exception error)
			{
				// After a failure it waits 3 seconds and polls again, so errors never stop the
				// loop. Only terminate does, once the current request or sleep ends.
				try
				{
					this.sleep(3000);
				}
				catch(Exception error1)
				{}
			}
		}
	}
}
