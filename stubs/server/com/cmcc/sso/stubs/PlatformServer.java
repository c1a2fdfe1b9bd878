/*
 * Stand-in for the sign-in platform: a plain HTTP server on 127.0.0.1 with its accounts, apps,
 * SMS codes and key sessions in memory. It answers each request the way the client code reads
 * and verifies it (result codes, nonce, BTID, sqn and the MAC that the native key library
 * checks), and shows the SMS codes it issues on its console. The client reaches it through the
 * JVM's http.proxyHost/http.proxyPort settings. It is not the platform: a sign-in service is not
 * rebuilt here.
 */
package com.cmcc.sso.stubs;

import com.cmcc.proxy.GbaHelper;
import com.cmcc.sso.auth.AuthBase;
import com.cmcc.sso.util.AccountStore;
import com.cmcc.sso.util.HashUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class PlatformServer {
    static final String OK = "103000";
    private static final long KS_LIFETIME = 86400L;
    private static final String UP_REALM = "auth.example";
    private static final String DUP_REALM = "idmp.chinamobile.com";

    private static final class App {
        String appKey, packageName, sourceId, isSipApp;
        byte[] signature;
    }

    private static final class Account {
        String msisdn, email, password, passId, answers;
    }

    private static final class Session {
        Account account;
        String username, authType, ks;
    }

    private static final class Offer {
        String version, hash, fileDir;
        byte[] zip;
        boolean badSignature;
    }

    private final SecureRandom random = new SecureRandom();
    private final AccountStore store = AccountStore.getInstance(null);
    private final Map<String, App> apps = new ConcurrentHashMap<>();
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, String[]> bootstraps = new ConcurrentHashMap<>();
    private volatile String networkMsisdn;
    private volatile Offer offer;
    private volatile String nextFailure;
    private final HttpServer http;

    private PlatformServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/client/", this::serve);
        http.start();
    }

    /** Starts the stand-in on a free port of 127.0.0.1. */
    public static PlatformServer start() throws IOException {
        return new PlatformServer();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Points this JVM's HTTP client at the stand-in, whatever host the client names. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port()));
    }

    public void registerApp(String appId, String appKey, String packageName, byte[] signature,
                            String sourceId, String isSipApp) {
        App app = new App();
        app.appKey = appKey;
        app.packageName = packageName;
        app.signature = signature;
        app.sourceId = sourceId;
        app.isSipApp = isSipApp;
        apps.put(appId, app);
    }

    public void addAccount(String msisdn, String email, String password) {
        Account account = new Account();
        account.msisdn = msisdn;
        account.email = email;
        account.password = password;
        account.passId = "P" + hex(8);
        accounts.put(msisdn, account);
    }

    public String passIdOf(String msisdn) {
        Account account = accounts.get(msisdn);
        return account == null ? null : account.passId;
    }

    /** The number that the operator network reports for this phone (WAP gateway, SMS sender). */
    public void setNetworkMsisdn(String msisdn) {
        this.networkMsisdn = msisdn;
    }

    /** Makes the next request fail with this result code, as the platform answers when it can't serve one. */
    public void failNextWith(String resultCode) {
        nextFailure = resultCode;
    }

    /** The code last sent by SMS to a number. */
    public String smsCode(String msisdn) {
        return codes.get(msisdn);
    }

    /** The bootstrapping function of the operator network: a BTID and its Ks_NAF for a SIM's number. */
    public String[] bootstrap(String msisdn) {
        // In GBA the BTID is the base64 of RAND followed by "@" and the BSF's domain name, and
        // Ks_NAF comes from Ks. Here both are random hex, made without a Ks.
        String[] keys = {hex(8) + "@bsf.example", hex(16)};
        bootstraps.put(keys[0], new String[]{msisdn, keys[1]});
        return keys;
    }

    /**
     * Offers a version as the newer one; the package holds the jar and the native library asset.
     * A bad signature or a wrong hash makes the offer one that the client must refuse.
     */
    public void offerUpgrade(String version, byte[] nativeLib, boolean badSignature, boolean wrongHash)
            throws IOException {
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(jar)) {
            out.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
            out.write(("Manifest-Version: 1.0\nImplementation-Version: " + version + "\n").getBytes());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("cmcc-sso-" + version + ".jar"));
            zip.write(jar.toByteArray());
            zip.putNextEntry(new ZipEntry("libcmccsso-" + version + ".so"));
            zip.write(nativeLib);
        }
        Offer o = new Offer();
        o.version = version;
        o.zip = bytes.toByteArray();
        o.hash = wrongHash ? HashUtil.hex(sha("SHA-1", "other".getBytes())) : HashUtil.hex(sha("SHA-1", o.zip));
        o.fileDir = "sso/" + version;
        o.badSignature = badSignature;
        offer = o;
    }

    private void serve(HttpExchange exchange) throws IOException {
        Map<String, String> reply;
        byte[] body = null;
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/client/download")) {
                body = download(exchange.getRequestURI().getRawQuery());
                reply = null;
            } else {
                String header = exchange.getRequestHeaders().getFirst(headerOf(path));
                int space = header == null ? -1 : header.indexOf(' ');
                if (space < 0) {
                    reply = result("103400");
                } else {
                    reply = handle(path, header.substring(0, space), AuthBase.parseQueryResult(header.substring(space + 1)));
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = result("103413");
        }
        if (body == null) {
            body = (reply == null ? "" : AuthBase.encodeForm(reply)).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(reply == null && body.length == 0 ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String headerOf(String path) {
        switch (path) {
            case "/client/authRequest":
            case "/client/updateKs":
                return "Authorization";
            case "/client/userManage":
                return "UserManage";
            default:
                return "query";
        }
    }

    private Map<String, String> handle(String path, String type, Map<String, String> p) {
        String failure = nextFailure;
        if (failure != null) {
            nextFailure = null;
            return result(failure);
        }
        switch (path) {
            case "/client/ckRequest":
                return appCheck(p);
            case "/client/authRequest":
                return login(type, p);
            case "/client/updateKs":
                return updateKs(p);
            case "/client/userManage":
                return userManage(type, p);
            case "/client/synLifeTime":
                return sessions.remove(String.valueOf(p.get("btid"))) == null ? result("103122") : result(OK);
            case "/client/queryAppPsd":
                return sipPassword(p);
            case "/client/queryUpgrade":
                return upgrade(p);
            default:
                return result("103412");
        }
    }

    private Map<String, String> appCheck(Map<String, String> p) {
        String appId = p.get("appid");
        App app = appId == null ? null : apps.get(appId);
        if (app == null) {
            return result("103119");
        }
        boolean eight = appId.length() == 8;
        String key = eight ? app.appKey : app.appKey.substring(0, 16);
        String sign = eight ? HashUtil.digest(app.signature) : GbaHelper.encodeSign(app.signature);
        Map<String, String> query = new LinkedHashMap<>();
        query.put("sourceId", app.sourceId);
        query.put("isSipApp", app.isSipApp);
        query.put("epackage", GbaHelper.encrypt(key, app.packageName));
        query.put("esign", GbaHelper.encrypt(key, sign));
        Map<String, String> reply = result(OK);
        reply.put("Query-Result", AuthBase.encodeForm(query));
        return reply;
    }

    private Map<String, String> login(String type, Map<String, String> p) {
        Account account;
        String username;
        String[] secret;
        String nonce = hex(16);
        String btid = "B" + hex(12);
        switch (type) {
            case "UP": {
                username = p.get("username");
                account = find(username);
                if (account == null) {
                    return result("103103");
                }
                if (!account.password.equals(store.decrypt(p.get("encpasswd")))) {
                    return result("103105");
                }
                String ha1 = HashUtil.hash(username + ":" + UP_REALM + ":" + account.password);
                secret = new String[]{ha1, nonce, store.decrypt(p.get("enccnonce"))};
                break;
            }
            case "DUP": {
                username = p.get("username");
                account = find(username);
                if (account == null) {
                    return result("103103");
                }
                String code = p.get("verificationcode");
                if (code == null || !code.equals(codes.get(account.msisdn))) {
                    return result("103108");
                }
                codes.remove(account.msisdn);
                String key = HashUtil.hash(username + ":" + DUP_REALM + ":" + code);
                secret = new String[]{key, nonce, store.decrypt(p.get("enccnonce"))};
                break;
            }
            case "WP":
                account = networkAccount();
                if (account == null) {
                    return result("103111");
                }
                username = account.msisdn;
                secret = new String[]{nonce, store.decrypt(p.get("kek"))};
                break;
            case "HS": {
                String rand = p.get("rand");
                if (rand == null || !rand.equals(store.decrypt(p.get("encckek")))) {
                    return result("103110");
                }
                account = networkAccount();
                if (account == null) {
                    return result("103126");
                }
                username = account.msisdn;
                secret = new String[]{nonce, rand};
                break;
            }
            case "GBA": {
                btid = p.get("BTID");
                String[] boot = btid == null ? null : bootstraps.get(btid);
                if (boot == null) {
                    return result("103128");
                }
                account = accounts.get(boot[0]);
                if (account == null) {
                    return result("103103");
                }
                username = account.msisdn;
                secret = new String[]{nonce, boot[1]};
                break;
            }
            default:
                return result("103104");
        }
        Session session = new Session();
        session.account = account;
        session.username = username;
        session.authType = type;
        Map<String, String> reply = keyReply(session, btid, nonce, secret);
        if ("2".equals(p.get("isSipApp"))) {
            reply.put("password", sipPasswordOf(account, p.get("sourceid")));
        }
        return reply;
    }

    private Map<String, String> updateKs(Map<String, String> p) {
        String btid = p.get("BTID");
        Session session = btid == null ? null : sessions.get(btid);
        if (session == null) {
            return result("103122");
        }
        String nonce = hex(16);
        String cnonce = store.decrypt(p.get("enccnonce"));
        String[] secret;
        if ("UP".equals(session.authType) || "DUP".equals(session.authType)) {
            secret = new String[]{HashUtil.hash(session.username + ":" + DUP_REALM + ":"), nonce, cnonce};
        } else {
            secret = new String[]{nonce, cnonce};
        }
        Map<String, String> reply = keyReply(session, btid, nonce, secret);
        reply.put("authtype", session.authType);
        return reply;
    }

    /** A key reply: the MAC that KeyHandlerNative's login check verifies, and the key kept for the BTID. */
    private Map<String, String> keyReply(Session session, String btid, String nonce, String[] secret) {
        byte[] k = sha("SHA-256", String.join(":", secret).getBytes(StandardCharsets.UTF_8));
        long sqn = random.nextInt(1000);
        String authData = "ks=" + btid;
        session.ks = HashUtil.hex(hmac(k, "Ks"));
        sessions.put(btid, session);
        Map<String, String> reply = result(OK);
        reply.put("passid", session.account.passId);
        reply.put("username", session.username);
        reply.put("msisdn", session.account.msisdn);
        if (session.account.email != null) {
            reply.put("email", session.account.email);
        }
        reply.put("nonce", nonce);
        reply.put("kslifetime", Long.toString(KS_LIFETIME));
        reply.put("btid", btid);
        reply.put("sqn", Long.toString(sqn));
        reply.put("authdata", authData);
        reply.put("mac", HashUtil.hex(hmac(k, btid + ":" + sqn + ":" + KS_LIFETIME + ":" + authData)));
        return reply;
    }

    private Map<String, String> userManage(String type, Map<String, String> p) {
        String msisdn = p.get("msisdn");
        if (msisdn == null || !msisdn.matches("1\\d{10}")) {
            return result("103125");
        }
        Account account = accounts.get(msisdn);
        switch (type) {
            case "SC": {
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(msisdn, code);
                System.out.println("[platform] SMS code for " + msisdn + " (" + p.get("busitype") + "): " + code);
                return result(OK);
            }
            case "RG":
            case "RP": {
                if ("RG".equals(type) == (account != null)) {
                    return result(account != null ? "104204" : "103103");
                }
                String code = p.get("validcode");
                String answers = p.get("cert");
                if (code != null) {
                    if (!code.equals(codes.get(msisdn))) {
                        return result("103108");
                    }
                    codes.remove(msisdn);
                } else if (answers == null || "RP".equals(type) && !sameAnswers(account.answers, answers)) {
                    return result("104206");
                }
                String password = store.decrypt(p.get("encpasswd"));
                if (password == null || password.isEmpty()) {
                    return result("104213");
                }
                if (account == null) {
                    addAccount(msisdn, null, password);
                    accounts.get(msisdn).answers = answers;
                } else {
                    account.password = password;
                }
                return result(OK);
            }
            case "CP": {
                if (account == null) {
                    return result("103103");
                }
                if (!account.password.equals(store.decrypt(p.get("encpasswd")))) {
                    return result("103105");
                }
                String password = store.decrypt(p.get("encnewpasswd"));
                if (password == null || password.isEmpty() || password.equals(account.password)) {
                    return result("103130");
                }
                account.password = password;
                return result(OK);
            }
            case "EN": {
                if (account == null) {
                    return result("103103");
                }
                Map<String, String> reply = result(OK);
                reply.put("encdata", store.encrypt(account.passId + ":" + p.get("busitype")));
                return reply;
            }
            default:
                return result("103402");
        }
    }

    private static boolean sameAnswers(String stored, String given) {
        if (stored == null) {
            return false;
        }
        try {
            JSONObject a = new JSONObject(stored);
            JSONObject b = new JSONObject(given);
            java.util.Iterator<String> keys = a.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!a.optString(key).equals(b.optString(key))) {
                    return false;
                }
            }
            return a.length() == b.length();
        } catch (Exception e) {
            return stored.equals(given);
        }
    }

    private Map<String, String> sipPassword(Map<String, String> p) {
        Account account = find(p.get("msisdn"));
        if (account == null) {
            return result("103103");
        }
        Map<String, String> reply = result(OK);
        reply.put("password", sipPasswordOf(account, p.get("sourceid")));
        return reply;
    }

    private static String sipPasswordOf(Account account, String appId) {
        return "sip" + HashUtil.hash(account.passId + ":" + appId).substring(0, 10);
    }

    private Map<String, String> upgrade(Map<String, String> p) {
        Offer o = offer;
        String current = p.get("curVersion");
        if (o == null || current == null || com.cmcc.sso.loader.AssetLoader.compareVersion(o.version, current) <= 0) {
            return result("103409");
        }
        JSONObject info = new JSONObject();
        try {
            info.put("new_version", o.version);
            info.put("new_url", store.encrypt("http://wap.passport.example:8080/client/download"));
            info.put("new_hash", o.hash);
            info.put("timestamp", Long.toString(System.currentTimeMillis()));
            info.put("filedir", store.encrypt(o.fileDir));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        String text = info.toString();
        Map<String, String> reply = result(OK);
        reply.put("upgrade_info", text);
        reply.put("upgrade_signature", store.sign((o.badSignature ? text + " " : text).getBytes()));
        return reply;
    }

    private byte[] download(String query) {
        Offer o = offer;
        int at = query == null ? -1 : query.indexOf("&signature=");
        if (o == null || at < 0 || !store.verify(query.substring(0, at).getBytes(), query.substring(at + 11))) {
            return new byte[0];
        }
        String fileDir = query.substring("filedir=".length(), query.indexOf("&appid="));
        return o.fileDir.equals(store.decrypt(fileDir)) ? o.zip : new byte[0];
    }

    private Account find(String name) {
        if (name == null) {
            return null;
        }
        Account account = accounts.get(name);
        if (account == null) {
            for (Account a : accounts.values()) {
                if (name.equals(a.email)) {
                    return a;
                }
            }
        }
        return account;
    }

    private Account networkAccount() {
        String msisdn = networkMsisdn;
        return msisdn == null ? null : accounts.get(msisdn);
    }

    private static Map<String, String> result(String code) {
        Map<String, String> reply = new LinkedHashMap<>();
        reply.put("resultCode", code);
        return reply;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HashUtil.hex(b);
    }

    private static byte[] sha(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(byte[] key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
