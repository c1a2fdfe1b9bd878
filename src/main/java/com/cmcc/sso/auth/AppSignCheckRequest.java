/*
 * Sends a CK "query" request for an app id and an optional signature to the ckRequest endpoint and
 * turns the reply into a Bundle for the callback. putRequestParams fills the inherited params map,
 * handleResponse reads the reply map, and checkResponse always returns false. A reply without
 * resultCode completes with 102222, any code other than 103000 completes with that code, and on
 * 103000 the Query-Result fields are copied with defaults.
 */
package com.cmcc.sso.auth;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.cmcc.sso.endpoint.EndpointConfig;
import com.cmcc.sso.util.LogUtil;

import java.util.Map;
import java.util.Set;

public final class AppSignCheckRequest extends AuthBase
{
	private String appId;
	private String appSign;
    
    public AppSignCheckRequest(final Context context, final String appId, final String appSign) {
        super(context, "CK", EndpointConfig.getCkRequestUrl(context), "query", appId);
        this.appId = appId;
        this.appSign = appSign;
     }

     @Override
     protected final void putRequestParams()
     {
         params.put("appid", appId);
         // appsign is left out entirely when it is null or empty, rather than sent blank.
         if (!TextUtils.isEmpty(appSign))
         {
             params.put("appsign", appSign);
         }
     }

     @Override
     protected final boolean checkResponse(final String account, final String nonce, final long ksLifetime, final String btid, final long sqn, final String authData, final String mac)
     {
		 return false;
     }

	 @Override
	 protected final void handleResponse(final Map map)
	 {
		 if (!map.containsKey("resultCode")) {
	          this.complete(102222);
            return;
         }

         // The value must be a decimal string; it alone chooses between the error and success
         // paths.
         int resultCode = Integer.parseInt((String)map.get("resultCode"));
		 LogUtil.info("resultCode=" + resultCode);
		 if(103000 != resultCode) {
			 this.complete(resultCode);
			 return;
		 }
		 String queryResult = (String)map.get("Query-Result");
		 Map queryMap = parseQueryResult(queryResult);
		 String sourceIdVal = "";
		 String isSipApp = "";
		 String epackage = "";
		 String esign = "";
		 // Only the four known keys are kept; any other key is just logged.
		 for(String key : (Set<String>)queryMap.keySet()) {
			 String value = (String) queryMap.get(key);
			 LogUtil.info("name :" + key);
			 if("sourceId".equals(key)) {
				 sourceIdVal = value;
			 } else if ("isSipApp".equals(key)) {
				 isSipApp = value;
			 } else if ("epackage".equals(key)) {
				 epackage = value;
			 } else if ("esign".equals(key)) {
				 esign = value;
			 }
		 }
		 // An absent or empty isSipApp becomes "1".
		 if(TextUtils.isEmpty(isSipApp)) {
			 isSipApp = "1";
		 }
		 
		 LogUtil.info("procAppSignCheck, resultCode = " + resultCode + ", sourceId = " + sourceIdVal + ", isSipApp = " + isSipApp + ", epackage = " + epackage + ", esign = " + esign);
		 
		 // With no callback set, the parsed values are only logged and nothing is delivered.
		 if(null != callback) {
			 Bundle bData = new Bundle();
			 // Always 103000 here, since every other code returned earlier.
			 bData.putInt("resultCode", 103000);
			 // An empty sourceId becomes "100000"; epackage and esign stay empty strings when
			 // absent.
			 sourceIdVal = TextUtils.isEmpty(sourceIdVal)?"100000":sourceIdVal;
			 bData.putString("sourceid", sourceIdVal);
			 bData.putString("issipapp", isSipApp);
			 bData.putString("epackage", epackage);
			 bData.putString("esign", esign);
			 this.callback.onResult(bData);
		 }
     }
}
