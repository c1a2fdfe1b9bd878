package com.cmcc.proxy;

import android.os.Bundle;

/**
 * Takes the result of a GBA run: see GbaHelper.buildResult.
 */
public interface GbaCallback {
    /**
     * Called once per run; GbaHelper drops any result after the first.
     */
    void onResult(Bundle result);
}
