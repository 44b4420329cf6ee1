/*
 * Reads and writes whole files by name in the app's private internal storage, through a static
 * Context that setContext must supply first. getCachedFile copies a stored file into the caller's
 * stream and reports whether it existed; saveFile creates or overwrites one.
 */
package cn.mirarel.app.util;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class CachedStorage 
{
	/**
	 * One Context for the whole process; null until setContext runs.
	 */
	private static Context mContext;
	public static void setContext(Context ctx)
	{
		mContext=ctx;
	}
	public static boolean getCachedFile(String fname, OutputStream out) throws Exception
	{
		if(mContext!=null)
		{
        // Checking fileList first turns a missing file into a false return instead of an exception
        // from openFileInput.
        String[] files=mContext.fileList();
        for(int ii=0; ii<files.length; ii++)
        {
        	if(fname.equals(files[ii]))
        	{
            	FileInputStream fis=mContext.openFileInput(fname);
                byte[] buf=new byte[1024*16];
                try {
                    int len=fis.read(buf);
                    // read returns -1 at end of stream, ending the copy; out is neither flushed
                    // nor closed here, so the caller owns it.
                    while(len>0)
                    {
                    	out.write(buf, 0, len);
                        len=fis.read(buf);
                    }
                } finally {
                    fis.close();
                }
                return true;
        	}	
        }
        return false;
		}
		else
		{
			Log.e("app", "setContext for ApiCachedStorage !!!");
			return false;
		}
	}
	
	public static void saveFile(String fname, byte[]data) throws Exception
	{
		if(mContext==null)throw new Exception("setContext for ApiCachedStorage !!!");
        // MODE_PRIVATE replaces any existing file of that name rather than appending.
        FileOutputStream fos=mContext.openFileOutput(fname,Context.MODE_PRIVATE);  
        try {
            fos.write(data);  
        } finally {
            fos.close();
        }
	}

}
