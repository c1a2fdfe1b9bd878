/*
 * Downloads an update archive, checks it against the expected hash, then installs and secures the
 * result; it runs as a Runnable, off the caller's thread. run signs a query string with the
 * account store and streams the response into a fixed temp file in AuthUpdater's download
 * directory. If the hash differs it stops quietly. On a match it replaces any archive of the same
 * version name and hands off to AuthUpdater.installDownloaded. When the download directory lies
 * inside the app's files directory, it also unpacks the archive and secures the extracted jar and
 * asset. Any thrown exception is reported back through AuthUpdater.reportFailure.
 */
package com.cmcc.sso.auth;

import com.cmcc.proxy.GbaHelper;
import com.cmcc.sso.loader.AssetLoader;
import com.cmcc.sso.util.AccountStore;
import com.cmcc.sso.util.FileUtil;
import com.cmcc.sso.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;

/**
 * 下载jar并验证、安装
 */
final class DownloadTask implements Runnable {

    /**
     * Source of the context, download URL, version and expected file hash read in run; the task
     * keeps no other shared state.
     */
    private AuthUpdater owner;

    private String appId;
    private String timestamp;

    private String filedir;
    private File targetDir;

    DownloadTask(AuthUpdater owner, String filedir, String appId, String timestamp, File targetDir) {
        this.owner = owner;
        this.filedir = filedir;
        this.appId = appId;
        this.timestamp = timestamp;
        this.targetDir = targetDir;
    }

    @Override
    public final void run() {
        // Parameters are joined in a fixed order and exactly these bytes are signed, so the server
        // must rebuild the same string, for example
        // filedir=a&appid=b&timestamp=c&clientversion=1.0&sqn=734&Phone_ID=d; reordering or adding
        // a field changes the signature.
        String info = "filedir=" + filedir + "&";
        info += "appid=" + appId + "&";
        info += "timestamp=" + timestamp + "&";
        info += "clientversion=1.0&";
        Random rand = new Random();
        // sqn is a pseudo-random value from 0 to 1999.
        info += "sqn=" + rand.nextInt(2000) + "&";
        info += "Phone_ID=" + GbaHelper.getDeviceId(owner.context);
        String signData = AccountStore.getInstance(owner.context).sign(info.getBytes());

        // The signature is appended after the signed text, so the signed bytes stop just before
        // this separator.
        String signature = info + "&" + "signature=" + signData;
        String url = owner.downloadUrl + "?" + signature;
        LogUtil.debug("url: " + url);

        // The same temp name is used on every run, and FileOutputStream truncates it, so a new
        // download overwrites any leftover from an earlier run.
        File fileTemp = new File(AuthUpdater.downloadDir + "/sso-downing.jar.tmp");
        String jarName = "cmcc-sso-" + owner.version + ".zip";
        String allinJarName  = "cmcc-sso-" + owner.version + ".jar";
        String allinAssetName = AssetLoader.getAssetName(owner.context, owner.version);
        LogUtil.debug("start downloading...");
        long start = System.currentTimeMillis();
        try {
            final URL u = new URL(url);
            final URLConnection conn = u.openConnection();
            // 20-second connect limit and 10-minute read limit, the read limit applying to each
            // blocking read rather than the whole transfer.
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(600000);
            try (InputStream in = conn.getInputStream();
                 FileOutputStream temp = new FileOutputStream(fileTemp)) {
                byte[] bytes = new byte[1024];
                int c;
                // read returns -1 at end of stream, and only the count actually read is written
                // from the 1024-byte buffer.
                while ((c = in.read(bytes)) > 0) {
                    temp.write(bytes, 0, c);
                }
                temp.flush();
            }

            LogUtil.debug("download finished, SPENT: "
                    + (System.currentTimeMillis() - start) / 1000.0 + "s, starting parsing");

            // A hash mismatch deletes the temp file and returns without calling reportFailure;
            // only thrown exceptions are reported.
            if (!FileUtil.verifyFileHash(fileTemp, owner.fileHash)) {
                LogUtil.debug("download file hash don't match, deleting...");
                if (fileTemp.exists()) {
                    fileTemp.delete();
                }
                return;
            }
            // An archive with the same version name is removed first so the move below can take
            // that name.
            if (new File(targetDir.getAbsolutePath() + "/" + jarName).exists()) {
                new File(targetDir.getAbsolutePath() + "/" + jarName).delete();
            }
            FileUtil.moveFile(targetDir.getAbsolutePath(), "sso-downing.jar.tmp", jarName);
            AuthUpdater.installDownloaded(owner,AuthUpdater.downloadDir,owner.version);
            // delete file when old file is replaced by new one.
            if (fileTemp.exists()) {
                fileTemp.delete();
            }
            FileUtil.secureFile(owner.context, new File(AuthUpdater.downloadDir + "/"
                    + jarName));
            // Extraction and securing of the jar and asset happen only when the download directory
            // path contains the app's private files path.
            if (AuthUpdater.downloadDir.contains(owner.context.getFilesDir().getPath())) {
                GbaHelper.extractZip(jarName, AuthUpdater.downloadDir);
                FileUtil.secureFile(owner.context, new File(AuthUpdater.downloadDir+"/"+allinJarName));
                FileUtil.secureFile(owner.context, new File(AuthUpdater.downloadDir+"/"+allinAssetName));
            }
        } catch (Exception e) {
            // Any failure from URL parsing through extraction ends here and is reported for this
            // version.
            e.printStackTrace();
            // report failure
            AuthUpdater.reportFailure(owner, owner.version);
        }
    }
}
