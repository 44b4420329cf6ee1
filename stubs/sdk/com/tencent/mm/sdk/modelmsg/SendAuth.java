/*
 * Stand-in for the WeChat SDK (a sign-in service that can't be had here): the sign-in request and
 * its answer, which carries the code the app trades for a token.
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class SendAuth {

	public static class Req extends BaseReq {
		public String scope;
	}

	public static class Resp extends BaseResp {
		public String code;
	}
}
