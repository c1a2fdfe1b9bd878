/*
 * Builds request URLs and the service code from a static base URL chosen by
 * StorageDirs.environment. Each getter calls refreshEndpoints first, so the fields follow the
 * current environment and, in RELEASE, the saved SP_USE_IP flag. In RELEASE the choice between
 * host name and IP address holds only for the day stored in SP_LAST_USE_NETWORK_TIME: on the first
 * call of a new day it resets to the host name, and each call stamps the current time.
 * isCaixunEnabled applies the same daily reset to USE_CAIXUN, reading the timestamp that
 * refreshEndpoints writes.
 */
package com.cmcc.sso.endpoint;

import android.content.Context;

import com.cmcc.proxy.GbaHelper;
import com.cmcc.sso.util.LogUtil;
import com.cmcc.sso.util.SpStore;

public final class EndpointConfig {
    /**
     * Null until a getter runs refreshEndpoints for one of the four known environments; shared by
     * all getters.
     */
    private static String serviceCode;
    private static String baseUrl;
    
	/**
	 * 设置停用caixun标志
	 * */
	public static void disableCaixun(final Context context) {
		// Lasts only until isCaixunEnabled sees a new day, which sets the flag back to true.
		SpStore.putBoolean(context, "USE_CAIXUN", false);
	}
	
	/**
	 * 根据环境获取authRequest地址
	 * */
	public static String getAuthRequestUrl(final Context context) {
		refreshEndpoints(context);
		// If the environment matches none of the four cases, baseUrl keeps its earlier value,
		// which is null before any match, giving "null/client/authRequest".
		return EndpointConfig.baseUrl + "/client/authRequest";
	}
	
	/**
	 * 根据环境获取ckRequest地址
	 * */
	public static String getCkRequestUrl(final Context context) {
		refreshEndpoints(context);
		return EndpointConfig.baseUrl + "/client/ckRequest";
	}
	
	/**
	 * 根据环境获取userManage地址
	 * */
	public static String getUserManageUrl(final Context context) {
		refreshEndpoints(context);
		return EndpointConfig.baseUrl + "/client/userManage";
	}
	
	/**
	 * 根据环境获取queryAppPsd地址
	 * */
	public static String getQueryAppPsdUrl(final Context context) {
		refreshEndpoints(context);
		return EndpointConfig.baseUrl + "/client/queryAppPsd";
	}
	
	/**
	 * 根据环境获取synLifeTime地址
	 * */
	public static String getSynLifeTimeUrl(final Context context) {
		refreshEndpoints(context);
		return EndpointConfig.baseUrl + "/client/synLifeTime";
	}
	
	/**
	 * 根据环境获取queryUpgrade地址
	 * */
	  public static String getQueryUpgradeUrl(final Context context)
	  {
	    refreshEndpoints(context);
	    return baseUrl + "/client/queryUpgrade";
	  }

	 /**
	  * 根据环境获取updateKs地址
	  * */
	  public static String getUpdateKsUrl(final Context context)
	  {
	    refreshEndpoints(context);
	    return baseUrl + "/client/updateKs";
	  }
	 
	  /**
	   * 根据环境获取服务代码
	   * */
	public static String getServiceCode(final Context context) {
		refreshEndpoints(context);
		return EndpointConfig.serviceCode;
	}
	
	/**
	 * 判断是否需要启用caixun
	 * */
		public static boolean isCaixunEnabled(final Context context) {		  
			String lastUseNTime = SpStore.getString(context, "SP_LAST_USE_NETWORK_TIME", null);
			// isToday reads the timestamp each RELEASE refreshEndpoints call writes, so calling
			// any URL getter first makes today count as used.
			if (GbaHelper.isToday(lastUseNTime)) {//当天已使用过，沿用保存的标志
				  // The default true covers a timestamp from today with no flag stored.
				  return SpStore.getBoolean(context, "USE_CAIXUN", true);
			} else {
				SpStore.putBoolean(context, "USE_CAIXUN", true);//当天首次使用启用
			}
			return true;
		}

		private static void refreshEndpoints(final Context context) {
			if (StorageDirs.environment == Environment2.RELEASE) {
				String lastUseNTime = SpStore.getString(context, "SP_LAST_USE_NETWORK_TIME", null);
				if (GbaHelper.isToday(lastUseNTime)) {//当天已使用过，沿用保存的地址类型
					LogUtil.debug("last network time is today, skip this...");
					// SP_USE_IP is never set to true in this class; only a true value selects the
					// IP base URL.
					if(!SpStore.getBoolean(context, "SP_USE_IP", false)){
						EndpointConfig.baseUrl = "http://wap.passport.example:8080";
					}else{
						EndpointConfig.baseUrl = "http://203.0.113.10:8080";
					}
				}
				else {
					SpStore.putBoolean(context, "SP_USE_IP", false);//当天首次使用时重置为域名
					EndpointConfig.baseUrl = "http://wap.passport.example:8080";
				}
	            EndpointConfig.serviceCode = "10600000001";
	            // Stamped after the choice, so later calls on the same day keep the saved mode
	            // instead of resetting it.
	            SpStore.putString(context, "SP_LAST_USE_NETWORK_TIME", "" + System.currentTimeMillis());
	         } else if (StorageDirs.environment == Environment2.DEBUG) {
				 EndpointConfig.baseUrl = "http://203.0.113.20:10085";
				 EndpointConfig.serviceCode = "10600000002";
			 } else if (StorageDirs.environment == Environment2.DEVELOP) {
				 EndpointConfig.baseUrl = "http://203.0.113.30:10090";
				 EndpointConfig.serviceCode = "10600000003";
			 } else if (StorageDirs.environment == Environment2.TEST) {
				 EndpointConfig.baseUrl = "http://203.0.113.40:10089";
				 EndpointConfig.serviceCode = "10600000004";
			 }
		}

}
