/*
 * Static java.io helpers for the key directory and the downloaded packages. They copy, delete and
 * rename files, limit a file to this app, and check a stored package against the SHA-1 hash that
 * SpStore records under "fileHash_" plus the file name. Failures come back as false rather than as
 * exceptions, while secureFile ignores its permission results.
 */
package com.cmcc.sso.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * File helpers for the key directory and the downloaded packages.
 */
public final class FileUtil {

    public static boolean isSdCardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean copyFile(String src, String dst) {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            LogUtil.error("copy " + src + " failed: " + e.getMessage());
            return false;
        }
    }

    public static boolean deleteFile(String path) {
        File file = new File(path);
        // A path that does not exist counts as deleted, so deleting the same path twice still
        // returns true.
        return !file.exists() || file.delete();
    }

    /** Renames dir/from to dir/to. */
    public static boolean moveFile(String dir, String from, String to) {
        return new File(dir, from).renameTo(new File(dir, to));
    }

    /** Leaves the file readable and writable by this app alone. */
    public static void secureFile(Context context, File file) {
        if (file.exists()) {
            // Read and write are first cleared for everyone and then granted to the owner alone,
            // which leaves owner-only access; execute bits are left as they were.
            file.setReadable(false, false);
            file.setWritable(false, false);
            file.setReadable(true, true);
            file.setWritable(true, true);
        }
    }

    /** A stored package is valid when its hash is the one recorded when it was installed. */
    public static boolean isValidFile(Context context, File file) {
        String hash = SpStore.getString(context, "fileHash_" + file.getName(), null);
        // A file with no "fileHash_<name>" entry is invalid even when it is present.
        return file.isFile() && hash != null && verifyFileHash(file, hash);
    }

    /** Compares the file's SHA-1 with the expected hex hash. */
    public static boolean verifyFileHash(File file, String expectedHash) {
        if (expectedHash == null || !file.isFile()) {
            return false;
        }
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
            // The comparison ignores case, so an uppercase recorded hash still matches the
            // lowercase hex that HashUtil.hex produces.
            return HashUtil.hex(md.digest()).equalsIgnoreCase(expectedHash);
        } catch (Exception e) {
            LogUtil.error("hash of " + file + " failed: " + e.getMessage());
            return false;
        }
    }
}
