package com.cmcc.sso.auth;

import android.content.Context;
import android.os.Environment;

import com.cmcc.sso.endpoint.StorageDirs;
import com.cmcc.sso.util.FileUtil;
import com.cmcc.sso.util.LogUtil;
import com.cmcc.sso.util.SpStore;

import java.io.File;

/**
 * Downloads an offered version into the store directory on its own thread (DownloadTask) and
 * records what was installed.
 */
public final class AuthUpdater {
    /** The store directory: on the SD card when there is one, else in the app's files. */
    static String downloadDir;

    final Context context;
    final String downloadUrl;
    final String version;
    final String fileHash;
    private final String fileDir;
    private final String timestamp;
    private final String appId;

    public AuthUpdater(Context context, String fileDir, String timestamp, String appId, String downloadUrl,
                       String version, String fileHash) {
        this.context = context;
        this.fileDir = fileDir;
        this.timestamp = timestamp;
        this.appId = appId;
        this.downloadUrl = downloadUrl;
        this.version = version;
        this.fileHash = fileHash;
        String root = FileUtil.isSdCardAvailable() ? Environment.getExternalStorageDirectory().getPath()
                : context.getFilesDir().getPath();
        // Each construction resets this shared path; the last AuthUpdater built decides it for
        // all.
        downloadDir = StorageDirs.getStorePath(root);
    }

    public void download() {
        File dir = new File(downloadDir);
        dir.mkdirs();
        // Example waits on threads by this name.
        new Thread(new DownloadTask(this, fileDir, appId, timestamp, dir), "sso-download").start();
    }

    /** Records the verified package of a version as the installed one. */
    static void installDownloaded(AuthUpdater owner, String dir, String version) {
        // The record key is "fileHash_cmcc-sso-" + version + ".zip", e.g.
        // "fileHash_cmcc-sso-2.0.zip".
        String name = "cmcc-sso-" + version + ".zip";
        SpStore.putString(owner.context, "fileHash_" + name, owner.fileHash);
        SpStore.putString(owner.context, "installedVersion", version);
        LogUtil.info("version " + version + " installed in " + dir);
    }

    /** A failed download is checked for again on the next result instead of the next day. */
    static void reportFailure(AuthUpdater owner, String version) {
        LogUtil.error("download of version " + version + " failed");
        // An empty lastCheckTime makes isToday false.
        SpStore.putString(owner.context, "lastCheckTime", "");
    }
}
