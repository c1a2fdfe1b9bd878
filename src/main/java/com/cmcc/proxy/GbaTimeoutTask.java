package com.cmcc.proxy;

import com.cmcc.sso.util.LogUtil;

import java.util.TimerTask;

final class GbaTimeoutTask extends TimerTask
{
    private GbaHelper callback = null;

    GbaTimeoutTask(final GbaHelper callback)
    {
        this.callback = callback;
    }

    @Override
    public final void run()
    {
        LogUtil.debug("gba response overdued, starting other ks type... ");
        callback.deliverResult(GbaHelper.buildResult(false, null, null));
    }
}
