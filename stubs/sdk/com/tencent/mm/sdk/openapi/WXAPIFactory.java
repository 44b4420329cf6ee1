/*
 * Stand-in for the WeChat SDK and the WeChat app behind it (a sign-in service that can't be had
 * here). A sign-in request is granted at once, the way the WeChat app answers it: it opens the
 * app's wxapi.WXEntryActivity with a new code, which WXEntryActivity trades for a token at the
 * WeChat API host (wx_api_host, a stand-in on this machine).
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.util.UUID;

public class WXAPIFactory {

	private static final String ERR_CODE = "_wxapi_baseresp_errcode";
	private static final String AUTH_CODE = "_wxapi_sendauth_resp_token";

	public static IWXAPI createWXAPI(final Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean sendReq(BaseReq req) {
				if (!(req instanceof SendAuth.Req)) return false;
				Intent intent = new Intent().setClassName(context, context.getPackageName() + ".wxapi.WXEntryActivity");
				intent.putExtra(ERR_CODE, BaseResp.ErrCode.ERR_OK);
				intent.putExtra(AUTH_CODE, UUID.randomUUID().toString());
				context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				return true;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (!intent.hasExtra(ERR_CODE)) return false;
				SendAuth.Resp resp = new SendAuth.Resp();
				resp.errCode = intent.getIntExtra(ERR_CODE, -2);
				resp.code = intent.getStringExtra(AUTH_CODE);
				handler.onResp(resp);
				return true;
			}
		};
	}
}
