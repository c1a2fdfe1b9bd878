/*
 * Binds to the GBA service exported by whichever of several known packages accepts first, and
 * tears that binding down. bind first unbinds any earlier connection, then tries each package in
 * array order with the same intent action and one fresh GbaServiceConnection, stopping at the
 * first bindService that returns true. The service field is filled later by that connection, so a
 * true return does not mean the service is usable yet.
 */
package com.cmcc.proxy;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import com.cmcc.sso.util.LogUtil;

public final class GbaServiceManager
{
	    private static final String[] servicePackages = { "com.cmcc.proxy", "com.juphoon.service",
	            "com.xiaomi.mircs", "com.yulong.rcs" };
	    /**
	     * Kept so unbind can release the same connection object that bind registered.
	     */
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
	                // Cleared in finally, so a failed unbindService still leaves the manager ready
	                // for a new bind.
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
	        for (final String packageName : GbaServiceManager.servicePackages) {
	            intent.setPackage(packageName);
	            try {
	              // A package that is not installed makes bindService return false or throw;
	              // either way the loop moves on to the next package.
	              result = context.bindService(intent, GbaServiceManager.connection, Context.BIND_AUTO_CREATE);
	            }
	            catch (Exception ex) {
	                LogUtil.debug("bind to " + packageName + " proxy exception ... ");
	            }
	            finally {
	                if (result) {
	                    LogUtil.info(" CONNECT TO " + packageName + " Service succeed!");
	                    return result;
	                }
	                LogUtil.info(" CONNECT TO " + packageName + " Service failed!");
	            }
	        }
	        return false;
	    }
}
