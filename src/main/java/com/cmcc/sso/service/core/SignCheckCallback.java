/*
 * Handles the reply to an online app-signature check. A 103000 reply whose package and sign pass
 * businessThread.checkAppSign caches the app's details under its appId. It then either queues the
 * follow-up command from nextcommandid, or reports 102000 when the caller sent no sdkVersion. A
 * failed sign check reports 102202, and any other result code is passed back unchanged.
 */
package com.cmcc.sso.service.core;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.cmcc.sso.auth.ResultListener;
import com.cmcc.sso.util.LogUtil;
import com.cmcc.sso.util.SpStore;

final class SignCheckCallback implements ResultListener {

    private BusinessThread businessThread;
    private String appId;

    SignCheckCallback(BusinessThread bt, String appid){
        this.businessThread = bt;
        this.appId = appid;
    }

    @Override
	public final void onResult(Bundle result) {
		int resultCode = result.getInt("resultCode");
        if(103000 == resultCode){
            String packageName = result.getString("epackage");
            String sign = result.getString("esign");
            if (this.businessThread.checkAppSign(packageName, sign)) {
            	
                Context context = this.businessThread.context;
                String sourceId = result.getString("sourceid");
                String isSipApp = result.getString("issipapp");
				// Only the first successful check for an appId is written, and later checks leave
				// the entry as it is. The value joins four fields with commas, in the order
				// sourceid, issipapp, package, sign.
				if(SpStore.getString(context, this.appId, null) == null){
                    StringBuffer sb = new StringBuffer();
                    sb.append(sourceId);
                    sb.append(",");
                    sb.append(isSipApp);
                    sb.append(",");
                    sb.append(packageName);
                    sb.append(",");
                    sb.append(sign);
                    LogUtil.debug("appinfo save, "+sb.toString());
					SpStore.putString(context, this.appId, sb.toString());
				}
                
                String sdkVersion = this.businessThread.bundle.getString("sdkVersion");
                LogUtil.debug("SSO online sign check success, sdkVersion: " + sdkVersion);
                if (!TextUtils.isEmpty(sdkVersion)) {
                    LogUtil.debug("++++++++App Sign Check NEW VERSION starting next process");
                    // commandid is overwritten in the shared bundle, so the requeued packet runs
                    // the follow-up command instead of the sign check again.
                    this.businessThread.bundle.putInt("commandid", this.businessThread.bundle.getInt("nextcommandid"));
                    // The packet is requeued with callback when it is set, and with simpleCallback
                    // otherwise.
                    if (this.businessThread.callback != null) {
                        this.businessThread.addPacket(this.businessThread.bundle, this.businessThread.callback);
                    } else {
                        this.businessThread.addSimplePacket(this.businessThread.bundle, this.businessThread.simpleCallback);
                    }
                } else {
                	LogUtil.debug("++++++++App Sign Check OLD VERSION starting callback");
                    this.businessThread.sendResult(102000, null, 0L);
                }
            } else {
                this.businessThread.sendResult(102202, null, 0L);
            }
        }else{
        	this.businessThread.sendResult(resultCode, null, 0L);
        }
	}
}
