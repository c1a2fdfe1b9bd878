/*
 * Java side of a native library that keeps per-user key files in the app's internal directory.
 * loadNativeLib must run first: it sets ksDir, moves files from the external-storage directory
 * into the internal one, and loads the library only when compareVersion ranks its version above
 * the one already recorded. A key file is named by a hash of the pass id plus the machine code,
 * with a fallback to a hash of the pass id alone; each verify and login method passes the salted
 * name to a native routine. decryptKeyPart and computeToken turn native strings into usable
 * values.
 */
package com.cmcc.sso.auth;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.cmcc.proxy.GbaHelper;
import com.cmcc.sso.endpoint.StorageDirs;
import com.cmcc.sso.loader.AssetLoader;
import com.cmcc.sso.util.FileUtil;
import com.cmcc.sso.util.HashUtil;
import com.cmcc.sso.util.LogUtil;
import com.cmcc.sso.util.crypto.CryptoHelper;

import java.io.File;

public class KeyHandlerNative {
	
    /**
     * Set by loadNativeLib; until then every path built from it starts with "null/", so no key
     * file is found.
     */
    private static String ksDir = null;
    /**
     * The seven characters before ".so" in the last loaded library path; null means nothing has
     * been loaded in this process.
     */
    private static String libVersion = null;
	
    public static void init() {
        KeyHandlerNative.b();
    }
    
    public static synchronized void loadNativeLib(Context context) {
        File sdRoot  = Environment.getExternalStorageDirectory();
        String oldKsDir  = StorageDirs.getExternalKsDir(sdRoot.getPath());
        File oldKsDirFile = new File(oldKsDir);

        //密钥只存在应用内部目录，其他应用无法读取
        String newKsDir = StorageDirs.getInternalKsDir(context.getFilesDir().getPath());
        KeyHandlerNative.ksDir = newKsDir;
        // The internal directory is created and the files moved only when the SD card reports
        // available; ksDir is set either way.
        if (FileUtil.isSdCardAvailable()) {
            File newKsDirFile = new File(newKsDir);

            if (!newKsDirFile.exists() || !newKsDirFile.isDirectory())
                newKsDirFile.mkdir();

            //把sd卡目录中的文件移动到内部目录
            if (oldKsDirFile.exists() && oldKsDirFile.isDirectory()) {
                // listFiles returns null on an I/O error, which ends loadNativeLib here without
                // loading the library.
                File[] fList = oldKsDirFile.listFiles();
                if (fList == null)
                    return;
                for (File file : fList) {
                    // Each file is copied under the same name and its source then deleted.
                    FileUtil.copyFile(file.getAbsolutePath(), newKsDir + "/" + file.getName());
                    FileUtil.deleteFile(file.getAbsolutePath());//删除原有的
                }
            }
        }
		
		String libPath = AssetLoader.getLibPath(context);
		//取.so前的7个字符作为版本号
		String v = libPath.substring(libPath.indexOf(".so") - 7, libPath.indexOf(".so"));
        boolean shouldLoad = true;
        // The first call in a process always loads and records the version.
        if(null == libVersion) {
            libVersion = v;
        } else {
            // A result of 0 or more means the recorded version is not older, so System.load and a
            // are skipped for this path.
            int result = AssetLoader.compareVersion(libVersion, v);
            if(result >= 0) {
                shouldLoad = false;
            } else {
                libVersion = v;
            }
        }

        if(shouldLoad) {
            // System.load needs an absolute path; ksDir is handed to a only after the load
            // succeeds.
            System.load(libPath);
            KeyHandlerNative.a(KeyHandlerNative.ksDir);
        }
    }

    /**
     * Deletes whichever of the two possible file names exist for the pass id that
     * AuthUtils.findPassId returns: the salted one and the unsalted one.
     */
    public static void deleteKsFiles(final Context context, final String passId) {
        String saltedPassId  = AuthUtils.findPassId(context, passId);
        File ksFileNew = new File(KeyHandlerNative.ksDir + "/" + KeyHandlerNative.saltedHash(saltedPassId, context));
        if (ksFileNew.exists()) {
            LogUtil.info("delete new ks name");
            FileUtil.deleteFile(ksFileNew.getPath());
        }
        String ksFileName = HashUtil.hash(saltedPassId);
        File ksFileOld = new File(KeyHandlerNative.ksDir + "/" + ksFileName);
        if (ksFileOld.exists()) {
            LogUtil.info("delete old ks name");
            FileUtil.deleteFile(ksFileOld.getPath());
        }
    }

    /**
     * The name depends on GbaHelper.getMachineCode as well as the pass id, so it changes whenever
     * that value changes.
     */
    private static String saltedHash(final String passId, final Context context) {
        String machineCode = GbaHelper.getMachineCode(context);
        return HashUtil.hash(passId + machineCode);
    }

    /**
     * Returns the salted name if that file exists, else the unsalted name if that file exists,
     * else null; a null or empty passId also gives null, and the salted name wins when both exist.
     */
    public static String getKsFileName(final Context context, final String passId) {
        String ksFileName = null;
        if (!TextUtils.isEmpty(passId)) {
            String ksFileNameOld  = HashUtil.hash(passId);
            String ksFileNameNew  = saltedHash(passId, context);
            File ksFileNew = new File(KeyHandlerNative.ksDir + "/" + ksFileNameNew);
            if (ksFileNew.exists()) {
                ksFileName = ksFileNameNew;
                LogUtil.info("use new ks name");
            } else {
                File ksFileOld = new File(KeyHandlerNative.ksDir + "/" + ksFileNameOld);
                if (ksFileOld.exists()) {
                    ksFileName = ksFileNameOld;
                    LogUtil.info("use old ks name");
                } else {
                    LogUtil.info("ks not found");
                }
            }
        }

        return ksFileName;
    }

    private static native void b();

    //加载KS目录
    private static native void a(final String ksDir);

    private static native String d(final String ksName, final String passId, final String sourceId, final long sqn);

    /**
     * Only the salted name is passed; the unsalted fallback of getKsFileName is not applied, and
     * userName is used as given rather than looked up through findPassId.
     */
    public static boolean verifyKsByMac(final Context context, final String userName, final String sourceId, final String tokenId, final long timestamp, final String nonce, final long expirationDate, final String appId, final String verifyCode) {
    	return KeyHandlerNative.f(KeyHandlerNative.saltedHash(userName, context), sourceId, tokenId, timestamp, nonce, expirationDate, appId, verifyCode);
    }

    /**
     * verifyKsByMac, verifyKsByMac2 and verifyKsByMsg share one parameter list and differ only in
     * whether they call f, g or h; this method calls e.
     */
    public static boolean verifyKsByHash(final Context context, final String userName, final String sourceId, final String tokenId, final String appId, final long timestamp, final String payload, final long nonce, final String mac, final String token) {
    	return KeyHandlerNative.e(KeyHandlerNative.saltedHash(userName, context), sourceId, tokenId, appId, timestamp, payload, nonce, mac, token);
    }

    private static native boolean e(final String ksName, final String sourceId, final String tokenId, final String appId, final long timestamp, final String payload, final long nonce, final String mac, final String token);

    /**
     * Same native call and arguments as verifyKsByHash.
     */
    public static boolean verifyKsByFlag(final Context context, final String userName, final String sourceId, final String tokenId, final String appId, final long timestamp, final String payload, final long nonce, final String mac, final String token) {
    	return KeyHandlerNative.e(KeyHandlerNative.saltedHash(userName, context), sourceId, tokenId, appId, timestamp, payload, nonce, mac, token);
    }

    private static native boolean f(final String ksName, final String sourceId, final String tokenId, final long timestamp, final String nonce, final long expirationDate, final String appId, final String verifyCode);

    public static boolean verifyKsByMac2(final Context context, final String userName, final String sourceId, final String tokenId, final long timestamp, final String nonce, final long expirationDate, final String appId, final String verifyCode) {
        return KeyHandlerNative.g(KeyHandlerNative.saltedHash(userName, context), sourceId, tokenId, timestamp, nonce, expirationDate, appId, verifyCode);
    }

    private static native boolean g(final String ksName, final String sourceId, final String tokenId, final long timestamp, final String nonce, final long expirationDate, final String appId, final String verifyCode);

    public static boolean verifyKsByMsg(final Context context, final String userName, final String sourceId, final String tokenId, final long timestamp, final String nonce, final long expirationDate, final String appId, final String verifyCode) {
        return h(KeyHandlerNative.saltedHash(userName, context), sourceId, tokenId, timestamp, nonce, expirationDate, appId, verifyCode);
    }
    
    private static native boolean h(final String ksName, final String sourceId, final String tokenId, final long timestamp, final String nonce, final long expirationDate, final String appId, final String verifyCode);

    //登录校验: 用k1:k2[:k3]派生的密钥校验平台MAC, 成功后保存派生的KS
    private static native boolean c(final String ksName, final String k1, final String k2, final String k3, final long ksLifetime, final String btid, final long sqn, final String msg, final String mac);

    //删除全部KS
    private static native void i();

    /** Login check: verifies the platform's MAC with the key from macKey and the nonce pair, and keeps that key for passId. */
    public static boolean verifyLoginAndSaveKs(final Context context, final String passId, final String macKey, final String nonce, final String cnonce, final long ksLifetime, final String btid, final long sqn, final String msg, final String mac) {
        return c(saltedHash(passId, context), macKey, nonce, cnonce, ksLifetime, btid, sqn, msg, mac);
    }

    /** Login check keyed by the nonce pair alone (for GBA the second part is Ks_NAF). */
    public static boolean verifyLoginAndSaveKs(final Context context, final String passId, final String nonce, final String cnonce, final long ksLifetime, final String btid, final long sqn, final String msg, final String mac) {
        // Passing null as the third part selects the two-part k1:k2 form described at c.
        return c(saltedHash(passId, context), nonce, cnonce, null, ksLifetime, btid, sqn, msg, mac);
    }

    /** Drops every stored key. */
    public static void deleteAllKs() {
        i();
    }
    
    private static native String j();
    private static native String k();
    private static native String l();
    private static native String m();
    private static native String n();
    private static native String o();
    private static native String p();
    private static native String q();
    private static native String r();
    private static native String s();
    private static native String t();
    private static native String u();
    private static native String v();
    
    /**
     * Maps index 1 to 13 onto the no-argument natives j through v in that order and decodes the
     * returned string with CryptoHelper, building a String in the platform charset; an index
     * outside 1 to 13, or an exception from the native call or the decode, gives null.
     */
    public static String decryptKeyPart(int index) {
    	String result = null;
    	CryptoHelper crypt = new CryptoHelper();
    	switch(index) {
    	case 1:
			try {
	    		result = new String(crypt.decode(j()));
			} catch (Exception e) {
			}
    		break;
    	case 2:
			try {
	    		result = new String(crypt.decode(k()));
			} catch (Exception e) {
			}
    		break;
    	case 3:
    		try {
        		result = new String(crypt.decode(l()));
    		} catch (Exception e) {
    		}
    		break;
    	case 4:
    		try {
        		result = new String(crypt.decode(m()));
    		} catch (Exception e) {
    		}
    		break;
    	case 5:
    		try {
        		result = new String(crypt.decode(n()));
    		} catch (Exception e) {
    		}
    		break;
    	case 6:
    		try {
        		result = new String(crypt.decode(o()));
    		} catch (Exception e) {
    		}
    		break;
    	case 7:
    		try {
        		result = new String(crypt.decode(p()));
    		} catch (Exception e) {
    		}
    		break;
    	case 8:
    		try {
        		result = new String(crypt.decode(q()));
    		} catch (Exception e) {
    		}
    		break;
    	case 9:
    		try {
        		result = new String(crypt.decode(r()));
    		} catch (Exception e) {
    		}
    		break;
    	case 10:
    		try {
        		result = new String(crypt.decode(s()));
    		} catch (Exception e) {
    		}
    		break;
    	case 11:
    		try {
        		result = new String(crypt.decode(t()));
    		} catch (Exception e) {
    		}
    		break;
    	case 12:
    		try {
        		result = new String(crypt.decode(u()));
    		} catch (Exception e) {
    		}
    		break;
    	case 13:
    		try {
        		result = new String(crypt.decode(v()));
    		} catch (Exception e) {
    		}
    		break;
    	default:
    		break;
    	}
    	return result;
    }
    
    /**
     * Looks up the pass id for userName, resolves its file name through getKsFileName, and passes
     * both with sourceId and sqn to d; no pass id, no key file, an empty result or the literal
     * "null" gives null.
     */
    public static String computeToken(final Context context, final String userName, final String sourceId, final long sqn) {
        String result = null;
        String passId = AuthUtils.findPassId(context, userName);
        LogUtil.info("uname[" + userName + "], sourceid[" + sourceId + "], sqn[" + sqn + "], passid[" + passId + "].");
        String ksFileName = KeyHandlerNative.getKsFileName(context, passId);
        if (!TextUtils.isEmpty(passId) && !TextUtils.isEmpty(ksFileName)) {
            String token = KeyHandlerNative.d(ksFileName, passId, sourceId, sqn);
            // The token value is masked in the log.
            LogUtil.info("token[***].");
            if (!TextUtils.isEmpty(token) && !"null".equals(token)) {
                // The last character of the native result is dropped: "abc1" becomes "abc".
                result = token.substring(0, token.length() - 1);
            }
        }
        return result;
    }
}
