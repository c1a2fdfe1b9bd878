package com.cmcc.proxy;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import com.cmcc.sso.util.LogUtil;

public final class GbaServiceManager
{
	    private static final String[] servicePackages = { "com.cmcc.proxy", "com.juphoon.service",
	            "com.xiaomi.mircs", "com.yulong.rcs" };
	    private static ServiceConnection connection = null;
	    public static IGBAService service = null;
	   
	    public static void unbind(final Context context) {
	        LogUtil.info("clean gba called !");
	        if (GbaServiceManager.connection != null) {
	            try {
	                context.unbindService(GbaServiceManager.connection);
	            }
	            catch (Exception ex) {
	                LogUtil.info("clean gba failed, trying igore it...!");
	            }
	            finally {
	                GbaServiceManager.connection = null;
	                GbaServiceManager.service = null;
	            }
	        }
	    }
	   
	    public static boolean bind(final Context context) {
	    	boolean result = false;
	        unbind(context);
	        final Intent intent = new Intent("com.cmcc.proxy.action.GBAService");
	        GbaServiceManager.connection = new GbaServiceConnection();
	        final String[] servicePackages = GbaServiceManager.servicePackages;
	        for (int length = servicePackages.length, i = 0; i < length; ++i) {
	        	final String packageName = servicePackages[i];
	            intent.setPackage(packageName);
	            try {
	              result = context.bindService(intent, GbaServiceManager.connection, 1);
	            }
	            catch (Exception ex) {
	                LogUtil.debug(new StringBuilder().append("bind to ").append(packageName).append(" proxy exception ... ").toString());
	            }
	            finally {
	                if (result) {
	                    LogUtil.info(new StringBuilder().append(" CONNECT TO ").append(packageName).append(" Service succeed!").toString());
	                    return result;
	                }
	                LogUtil.info(new StringBuilder().append(" CONNECT TO ").append(packageName).append(" Service failed!").toString());
	            }
	        }
	        return false;
	    }
}
