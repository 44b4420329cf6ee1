/*
 * A background thread that downloads queued URLs one at a time and delivers each body to the
 * Handler given with it. putDownloadPendding adds an item under a lock, and run takes items in
 * FIFO order through getDownloadPendding. For each item, run first tries a local cache file named
 * from the URL's MD5, and only fetches over HTTP on a miss, saving the new bytes to the cache.
 * Results go out as a KeyValuePair of the caller's key and the bytes, tagged HTTP_DOWNLOAD_TAG. A
 * failed item is re-queued after 500 ms, a 4xx item is dropped, and the loop runs until terminate.
 */
package cn.mirarel.app;

import android.os.Handler;
import android.util.Log;

import cn.mirarel.app.util.AppUtil;
import cn.mirarel.app.util.CachedStorage;
import cn.mirarel.app.util.KeyValuePair;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;

public class HttpDownloader extends Thread {

	public static final String HTTP_DOWNLOAD_TAG="HTTP_DOWNLOAD_TAG";
	private static final boolean HTTP_CACHED=true;
	
	
	/**
	 * Volatile so that terminate, called from another thread, is seen by the loop in run.
	 */
	private volatile boolean terminated=false;
	/**
	 * Together with keys it forms the queue: keys holds the order and pendding maps each key to
	 * its item. Both are only touched inside the synchronized methods.
	 */
	private HashMap pendding=new HashMap();
	private ArrayList keys=new ArrayList();
	private HttpClient httpClient=null;
	
	
	/**
	 * http downloader
	 * 
	 *
	 */
	public HttpDownloader(int timeout_ms)
	{
		this.httpClient=new HttpClient();
		httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(timeout_ms);
		httpClient.getHttpConnectionManager().getParams().setSoTimeout(timeout_ms);
		
	}
	
	
	/**
	 * terminate self thread
	 */
	public void terminate()
	{
		this.terminated=true;
	}
	
	
	/**
	 * put document url
	 * @param url
	 */
	public synchronized void putDownloadPendding(Object key,Handler handler,String url)
	{
		DownloadItem item=new DownloadItem();
		item.key=key;
		item.url=url;
		item.handler=handler;
		// Adding a key that is already queued replaces the map entry but appends the key a second
		// time. The first removal returns the newest item and the second finds nothing in the map.
		pendding.put(key,item);
		keys.add(key);
	}
	
	/**
	 * get 1 url
	 * @return
	 */
	private synchronized DownloadItem getDownloadPendding()
	{
		// Returns null both when the queue is empty and when the head key has no map entry left.
		// run treats both cases as "nothing to do".
		return keys.size()==0?null:(DownloadItem)pendding.remove(keys.remove(0));
	}
	
	/**
	 * thread run
	 */
	public void run()
	{
		ByteArrayOutputStream bos=new ByteArrayOutputStream();
		byte[] buf=new byte[64*1024];
		int httpResult=0;
		
		InputStream input=null;
		int bytes=0;
		
		DownloadItem downloadItem=null;
		String url=null;
		KeyValuePair keyvaluePair=null;
		boolean isCachedFile=false;
		String cachedFile=null;
		
		
		while(!terminated)
		{
			try
			{
				///// check document
				downloadItem=getDownloadPendding();
				
				if(downloadItem==null)
				{
					// With nothing queued, the loop polls every 5 ms.
					Thread.sleep(5);
					continue;
				}
				
				url=downloadItem.url;
				try
				{
					bos.reset();
					////// try to get local cached
					isCachedFile=false;
					// The cache name depends only on the URL bytes, so the same URL is served from
					// the cache on later requests, even from a different caller or key.
					cachedFile=AppUtil.md5(url.getBytes())+".dat";
					
					try
					{
						if(HTTP_CACHED && CachedStorage.getCachedFile(cachedFile, bos))
						{
							//// read from file
							isCachedFile=true;
						}
					}
					catch(Exception error)
					{
						Log.e("app", Log.getStackTraceString(new Throwable(error)));
					}
					
					
					///// do http
					if(!isCachedFile)
					{
						GetMethod fsbClient=new GetMethod(url);
						httpResult=this.httpClient.executeMethod(fsbClient);
						// A 4xx response skips the item completely: no message is sent and it is
						// not re-queued. Other non-200 codes are thrown and retried.
						if(httpResult>=400 && httpResult<500)
						{
							//// ignore failure
							continue;
						}
						else if(httpResult!=200)
						{
							//// http action error wait unkown
							throw new Exception("http error "+httpResult);
						}
						else
						{
							input=fsbClient.getResponseBodyAsStream();
							
							bytes=input.read(buf);
							// Reads the body in 64 KiB chunks into the shared stream, which was
							// reset for this item, until read returns 0 or -1.
							while(bytes>0)
							{
								bos.write(buf,0,bytes);
								bytes=input.read(buf);
							}
							
							////// cach file
							if(HTTP_CACHED)
							{
								byte[] bs=bos.toByteArray();
								try
								{
									CachedStorage.saveFile(cachedFile, bs);
								}
								catch(Exception error)
								{
									Log.e("app", Log.getStackTraceString(new Throwable(error)));
								}
							}
						}
					}
					
					///// send message
					keyvaluePair=new KeyValuePair();
					keyvaluePair.setKey(downloadItem.key);
					keyvaluePair.setValue(bos.toByteArray());
					// Sends a copy of the bytes, so resetting the stream for the next item does
					// not touch the message already sent.
					downloadItem.handler.sendMessage(AppUtil.newMessage(
							HTTP_DOWNLOAD_TAG
							,
							keyvaluePair
							));
				}
				catch(Exception error)
				{
					Log.e("fsbapp", Log.getStackTraceString(new Throwable(error)));
					//// restore
					try
					{
						// A failed item waits 500 ms and goes back to the end of the queue with
						// the same key, handler and URL. Errors are retried without limit.
						this.sleep(500);
					}
					catch(Exception error1)
					{}
					
					//// retry
					putDownloadPendding(downloadItem.key,downloadItem.handler,downloadItem.url);
				}
			}
			catch(Exception error)
			{
				Log.e("fsbapp", Log.getStackTraceString(new Throwable(error)));
			}
		}
	}
}
