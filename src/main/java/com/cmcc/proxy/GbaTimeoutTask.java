/*
 * Timer job that, when it fires, hands GbaHelper the same failure result the callback uses, so a
 * GBA exchange that never answers still ends.
 */
package com.cmcc.proxy;

import com.cmcc.sso.util.LogUtil;

import java.util.TimerTask;

final class GbaTimeoutTask extends TimerTask
{
    private GbaHelper helper = null;

    GbaTimeoutTask(final GbaHelper helper)
    {
        this.helper = helper;
    }

    @Override
    public final void run()
    {
        LogUtil.debug("gba response overdued, starting other ks type... ");
        helper.deliverResult(GbaHelper.buildResult(false, null, null));
    }
}
