package com.cmcc.sso.loader;

import android.content.Context;

import com.cmcc.sso.endpoint.StorageDirs;
import com.cmcc.sso.util.FileUtil;
import com.cmcc.sso.util.SpStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads the component's assets, which ship inside its package under "assets/", and finds the
 * native key library: the newest installed one, else the one that ships.
 */
public final class AssetLoader {

    /**
     * Read through the class loader from the component's own package. A missing asset throws
     * instead of returning null.
     */
    public static InputStream openAsset(String name) throws IOException {
        InputStream in = AssetLoader.class.getClassLoader().getResourceAsStream("assets/" + name);
        if (in == null) {
            throw new FileNotFoundException("asset " + name);
        }
        return in;
    }

    /** The native library's asset name for a version. */
    public static String getAssetName(Context context, String version) {
        // context is unused and the name depends on the version alone, e.g.
        // "libcmccsso-1.0.0.0.so".
        return "libcmccsso-" + version + ".so";
    }

    /** Path of the native library to load; the shipped one is copied out of the package first. */
    public static String getLibPath(Context context) {
        String installed = SpStore.getString(context, "installedVersion", null);
        // An installed library is used only when it is strictly newer than this build and still
        // present. An equal or older one falls back to the shipped copy.
        if (installed != null && compareVersion(installed, StorageDirs.getVersion()) > 0) {
            File lib = new File(StorageDirs.getStorePath(context.getFilesDir().getPath()),
                    getAssetName(context, installed));
            if (lib.isFile()) {
                return lib.getAbsolutePath();
            }
        }
        String name = getAssetName(context, StorageDirs.getVersion());
        File lib = new File(context.getFilesDir(), name);
        // written beside it and renamed over it: a copy loaded earlier in this process stays intact
        File copy = new File(context.getFilesDir(), name + ".tmp");
        // Without this copy there is no library to load, so any read or write failure is fatal.
        try (InputStream in = openAsset(name); OutputStream out = new FileOutputStream(copy)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            throw new IllegalStateException("native library " + name + " missing", e);
        }
        copy.renameTo(lib);
        // Limits the copy to this app before its path is returned.
        FileUtil.secureFile(context, lib);
        return lib.getAbsolutePath();
    }

    /** Compares dotted versions part by part: negative, zero or positive. */
    public static int compareVersion(String v1, String v2) {
        String[] a = v1.split("\\.");
        String[] b = v2.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }
}
