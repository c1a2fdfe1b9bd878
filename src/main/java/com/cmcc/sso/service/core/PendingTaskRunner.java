/*
 * Runnable that calls processPendingHandledLoginData on its BusinessThread, so that step can be
 * queued and run later.
 */
package com.cmcc.sso.service.core;

final class PendingTaskRunner implements Runnable {

    private BusinessThread businessThread;

    PendingTaskRunner(BusinessThread bt){
        this.businessThread = bt;
    }

    @Override
	public final void run() {
		this.businessThread.processPendingHandledLoginData();
	}
}
