/*
 * Handles the reply to an update check. It records the check time first. When new_url, filedir and
 * timestamp are all present, it looks for the versioned zip in the store directory. An AuthUpdater
 * download starts when that file is missing, or when it fails FileUtil.isValidFile and has been
 * deleted.
 */
package com.cmcc.sso.service.core;

import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.cmcc.sso.auth.AuthUpdater;
import com.cmcc.sso.auth.ResultListener;
import com.cmcc.sso.util.FileUtil;
import com.cmcc.sso.util.LogUtil;
import com.cmcc.sso.util.SpStore;
import com.cmcc.sso.endpoint.StorageDirs;

import java.io.File;

final class UpdateCheckCallback implements ResultListener {

    private BusinessThread businessThread;

    UpdateCheckCallback(BusinessThread bt){
        this.businessThread = bt;
    }

    @Override
	public final void onResult(Bundle result) {
		String url = result.getString("new_url");
		String newVersion = result.getString("new_version");
		String fileDir = result.getString("filedir");
		boolean needDownload = false;
		String timestampStr = result.getString("timestamp");
		String fileHash = result.getString("new_hash");
		// The time is written before the parameters are checked, so a reply with nothing to
		// download still counts as a check.
		SpStore.putString(businessThread.context, "lastCheckTime",
                Long.toString(System.currentTimeMillis()));
		if (TextUtils.isEmpty(url) || TextUtils.isEmpty(fileDir) || TextUtils.isEmpty(timestampStr)) {
            LogUtil.info("new version or download url param is empty, skip...");
		} else {
			File dir = Environment
					.getExternalStorageDirectory();
			String storePath;
			boolean isSDCardCheckSuccess = FileUtil.isSdCardAvailable();
			// The store path is under external storage when FileUtil reports an SD card, and under
			// the app's private files directory otherwise.
			if (isSDCardCheckSuccess) {
				storePath = StorageDirs.getStorePath(dir.getPath());
			} else {
				storePath = StorageDirs
						.getStorePath(businessThread.context.getFilesDir().getPath());
			}
			// The file name is built from new_version: version 2.1 gives
			// <storePath>/cmcc-sso-2.1.zip.
			File zipFile = new File(storePath + "/cmcc-sso-"
					+ newVersion + ".zip");
			if (zipFile.exists()) {
                // 进行版本校验
                if (FileUtil.isValidFile(businessThread.context, zipFile)) {

                    LogUtil.info("version " + newVersion + "already exists");
                } else {
                    zipFile.delete();
                    needDownload = true;
                }
			} else {
				needDownload = true;
			}
			if (needDownload) {
				LogUtil.info("start download...");
				// The download gets the appid from the shared business bundle, along with the
				// reply's directory, timestamp, url, version and hash.
				new AuthUpdater(businessThread.context, fileDir, timestampStr,businessThread.bundle.getString("appid"), url, newVersion,
						fileHash).download();
			}
		}
	}
}
