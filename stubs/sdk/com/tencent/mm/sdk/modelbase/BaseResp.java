/*
 * Stand-in for the WeChat SDK (a sign-in service that can't be had here): the WeChat app's answer.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {

	public interface ErrCode {
		int ERR_OK = 0;
	}

	public int errCode;
}
