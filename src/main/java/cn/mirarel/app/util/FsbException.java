/*
 * Checked exception whose message the upload threads send to the handler as-is.
 */
package cn.mirarel.app.util;

public class FsbException extends Exception {
	public FsbException(String msg){
		super(msg);
	}
}
