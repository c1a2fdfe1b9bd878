/*
 * Stand-in for the native key library behind com.cmcc.sso.auth.KeyHandlerNative:
 * keeps one key file per account in the key directory, checks the platform's login
 * MAC and derives the key, computes and verifies tokens.
 * Plain stand-in; the natives j()..v() return no hidden text.
 *
 * Needs only gcc, libc and the JDK's JNI headers. SHA-256 (FIPS 180-4) and
 * HMAC-SHA256 (RFC 2104) are implemented below.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <stdint.h>
#include <dirent.h>
#include <unistd.h>
#include <sys/stat.h>

#define FN(name) JNICALL Java_com_cmcc_sso_auth_KeyHandlerNative_##name

/* ---------- SHA-256 ---------- */
typedef struct { uint32_t h[8]; uint64_t len; uint8_t buf[64]; size_t n; } sha256_ctx;

static const uint32_t K256[64] = {
    0x428a2f98,0x71374491,0xb5c0fbcf,0xe9b5dba5,0x3956c25b,0x59f111f1,0x923f82a4,0xab1c5ed5,
    0xd807aa98,0x12835b01,0x243185be,0x550c7dc3,0x72be5d74,0x80deb1fe,0x9bdc06a7,0xc19bf174,
    0xe49b69c1,0xefbe4786,0x0fc19dc6,0x240ca1cc,0x2de92c6f,0x4a7484aa,0x5cb0a9dc,0x76f988da,
    0x983e5152,0xa831c66d,0xb00327c8,0xbf597fc7,0xc6e00bf3,0xd5a79147,0x06ca6351,0x14292967,
    0x27b70a85,0x2e1b2138,0x4d2c6dfc,0x53380d13,0x650a7354,0x766a0abb,0x81c2c92e,0x92722c85,
    0xa2bfe8a1,0xa81a664b,0xc24b8b70,0xc76c51a3,0xd192e819,0xd6990624,0xf40e3585,0x106aa070,
    0x19a4c116,0x1e376c08,0x2748774c,0x34b0bcb5,0x391c0cb3,0x4ed8aa4a,0x5b9cca4f,0x682e6ff3,
    0x748f82ee,0x78a5636f,0x84c87814,0x8cc70208,0x90befffa,0xa4506ceb,0xbef9a3f7,0xc67178f2};

#define ROR(x, n) (((x) >> (n)) | ((x) << (32 - (n))))

static void sha256_block(sha256_ctx *c, const uint8_t *p) {
    uint32_t w[64], a, b, d, e, f, g, h, cc, t1, t2;
    int i;
    for (i = 0; i < 16; i++)
        w[i] = (uint32_t)p[4*i] << 24 | (uint32_t)p[4*i+1] << 16 | (uint32_t)p[4*i+2] << 8 | p[4*i+3];
    for (i = 16; i < 64; i++) {
        uint32_t s0 = ROR(w[i-15], 7) ^ ROR(w[i-15], 18) ^ (w[i-15] >> 3);
        uint32_t s1 = ROR(w[i-2], 17) ^ ROR(w[i-2], 19) ^ (w[i-2] >> 10);
        w[i] = w[i-16] + s0 + w[i-7] + s1;
    }
    a = c->h[0]; b = c->h[1]; cc = c->h[2]; d = c->h[3];
    e = c->h[4]; f = c->h[5]; g = c->h[6]; h = c->h[7];
    for (i = 0; i < 64; i++) {
        t1 = h + (ROR(e, 6) ^ ROR(e, 11) ^ ROR(e, 25)) + ((e & f) ^ (~e & g)) + K256[i] + w[i];
        t2 = (ROR(a, 2) ^ ROR(a, 13) ^ ROR(a, 22)) + ((a & b) ^ (a & cc) ^ (b & cc));
        h = g; g = f; f = e; e = d + t1; d = cc; cc = b; b = a; a = t1 + t2;
    }
    c->h[0] += a; c->h[1] += b; c->h[2] += cc; c->h[3] += d;
    c->h[4] += e; c->h[5] += f; c->h[6] += g; c->h[7] += h;
}

static void sha256_init(sha256_ctx *c) {
    static const uint32_t iv[8] = {0x6a09e667,0xbb67ae85,0x3c6ef372,0xa54ff53a,
                                   0x510e527f,0x9b05688c,0x1f83d9ab,0x5be0cd19};
    memcpy(c->h, iv, sizeof iv); c->len = 0; c->n = 0;
}

static void sha256_update(sha256_ctx *c, const void *data, size_t len) {
    const uint8_t *p = data;
    c->len += len;
    while (len--) {
        c->buf[c->n++] = *p++;
        if (c->n == 64) { sha256_block(c, c->buf); c->n = 0; }
    }
}

static void sha256_final(sha256_ctx *c, uint8_t out[32]) {
    uint64_t bits = c->len * 8;
    uint8_t pad = 0x80, zero = 0, lenb[8];
    int i;
    sha256_update(c, &pad, 1);
    while (c->n != 56) sha256_update(c, &zero, 1);
    for (i = 0; i < 8; i++) lenb[i] = (uint8_t)(bits >> (56 - 8*i));
    sha256_update(c, lenb, 8);
    for (i = 0; i < 32; i++) out[i] = (uint8_t)(c->h[i/4] >> (24 - 8*(i%4)));
}

/* ---------- HMAC-SHA256, hex output ---------- */
static void hmac_sha256_hex(const uint8_t *key, size_t klen, const char *msg, char hex[65]) {
    uint8_t k[64] = {0}, pad[64], inner[32], out[32];
    sha256_ctx c;
    int i;
    if (klen > 64) { sha256_init(&c); sha256_update(&c, key, klen); sha256_final(&c, k); }
    else memcpy(k, key, klen);
    for (i = 0; i < 64; i++) pad[i] = k[i] ^ 0x36;
    sha256_init(&c); sha256_update(&c, pad, 64); sha256_update(&c, msg, strlen(msg)); sha256_final(&c, inner);
    for (i = 0; i < 64; i++) pad[i] = k[i] ^ 0x5c;
    sha256_init(&c); sha256_update(&c, pad, 64); sha256_update(&c, inner, 32); sha256_final(&c, out);
    for (i = 0; i < 32; i++) sprintf(hex + 2*i, "%02x", out[i]);
    hex[64] = '\0';
}

/* ---------- state and helpers ---------- */
static int initialized = 0;
static char ks_dir[4096] = "";

/* Copy of a jstring's UTF-8 text (malloc'd, never NULL on success; null jstring -> ""). */
static char *jstr(JNIEnv *env, jstring s) {
    const char *u;
    char *r;
    if (s == NULL) return strdup("");
    u = (*env)->GetStringUTFChars(env, s, NULL);
    r = strdup(u ? u : "");
    if (u) (*env)->ReleaseStringUTFChars(env, s, u);
    return r;
}

/* malloc'd concatenation of count strings separated by ':'. */
static char *join(int count, char **parts) {
    size_t len = 1;
    int i;
    char *r;
    for (i = 0; i < count; i++) len += strlen(parts[i]) + 1;
    r = malloc(len);
    r[0] = '\0';
    for (i = 0; i < count; i++) { if (i) strcat(r, ":"); strcat(r, parts[i]); }
    return r;
}

static void key_path(const char *name, char *path, size_t size) {
    snprintf(path, size, "%s/%s", ks_dir, name);
}

/* Reads the 64-char Ks hex text of <ksDir>/<name>; 1 on success. */
static int read_ks(const char *name, char ks[65]) {
    char path[8192];
    FILE *fp;
    size_t n;
    if (ks_dir[0] == '\0' || name[0] == '\0') return 0;
    key_path(name, path, sizeof path);
    if ((fp = fopen(path, "r")) == NULL) return 0;
    n = fread(ks, 1, 64, fp);
    fclose(fp);
    ks[n] = '\0';
    return n == 64;
}

static char *lld(jlong v) {
    char buf[32];
    snprintf(buf, sizeof buf, "%lld", (long long)v);
    return strdup(buf);
}

static void free_all(int count, char **parts) { while (count--) free(parts[count]); }

/* True iff given equals (case-insensitively) hex HMAC(Ks of name, text). */
static jboolean verify_with_ks(const char *name, const char *text, const char *given) {
    char ks[65], hex[65];
    if (!read_ks(name, ks)) return JNI_FALSE;
    hmac_sha256_hex((const uint8_t *)ks, 64, text, hex);
    return strcasecmp(hex, given) == 0 ? JNI_TRUE : JNI_FALSE;
}

/* ---------- JNI exports ---------- */
JNIEXPORT void FN(b)(JNIEnv *env, jclass cls) { (void)env; (void)cls; initialized = 1; }

JNIEXPORT void FN(a)(JNIEnv *env, jclass cls, jstring dir) {
    char *d = jstr(env, dir);
    (void)cls;
    snprintf(ks_dir, sizeof ks_dir, "%s", d);
    free(d);
    if (ks_dir[0]) mkdir(ks_dir, 0700);
}

JNIEXPORT jstring FN(d)(JNIEnv *env, jclass cls, jstring ksName, jstring passId, jstring sourceId, jlong sqn) {
    char *p[4] = { jstr(env, passId), jstr(env, sourceId), lld(sqn), jstr(env, ksName) };
    char ks[65], hex[66], *text;
    jstring r = NULL;
    (void)cls;
    if (read_ks(p[3], ks)) {
        text = join(3, p);
        hmac_sha256_hex((const uint8_t *)ks, 64, text, hex);
        free(text);
        strcat(hex, "\n");
        r = (*env)->NewStringUTF(env, hex);
    }
    free_all(4, p);
    return r;
}

JNIEXPORT jboolean FN(e)(JNIEnv *env, jclass cls, jstring ksName, jstring sourceId, jstring tokenId, jstring appId,
                         jlong timestamp, jstring payload, jlong nonce, jstring mac, jstring token) {
    char *p[8] = { strdup("hash"), jstr(env, sourceId), jstr(env, tokenId), jstr(env, appId),
                   lld(timestamp), jstr(env, payload), lld(nonce), jstr(env, token) };
    char *name = jstr(env, ksName), *given = jstr(env, mac), *text = join(8, p);
    jboolean ok = verify_with_ks(name, text, given);
    (void)cls;
    free(text); free(name); free(given); free_all(8, p);
    return ok;
}

/* Shared body of f/g/h: label + ":" + sourceId:tokenId:timestamp:nonce:expirationDate:appId. */
static jboolean verify_mac(JNIEnv *env, const char *label, jstring ksName, jstring sourceId, jstring tokenId,
                           jlong timestamp, jstring nonce, jlong expirationDate, jstring appId, jstring verifyCode) {
    char *p[7] = { strdup(label), jstr(env, sourceId), jstr(env, tokenId), lld(timestamp),
                   jstr(env, nonce), lld(expirationDate), jstr(env, appId) };
    char *name = jstr(env, ksName), *given = jstr(env, verifyCode), *text = join(7, p);
    jboolean ok = verify_with_ks(name, text, given);
    free(text); free(name); free(given); free_all(7, p);
    return ok;
}

#define MAC_NATIVE(fn, label) \
    JNIEXPORT jboolean FN(fn)(JNIEnv *env, jclass cls, jstring ksName, jstring sourceId, jstring tokenId, \
                              jlong timestamp, jstring nonce, jlong expirationDate, jstring appId, jstring verifyCode) { \
        (void)cls; \
        return verify_mac(env, label, ksName, sourceId, tokenId, timestamp, nonce, expirationDate, appId, verifyCode); \
    }
MAC_NATIVE(f, "mac")
MAC_NATIVE(g, "mac2")
MAC_NATIVE(h, "msg")

JNIEXPORT jboolean FN(c)(JNIEnv *env, jclass cls, jstring ksName, jstring k1, jstring k2, jstring k3,
                         jlong ksLifetime, jstring btid, jlong sqn, jstring msg, jstring mac) {
    char *kp[3] = { jstr(env, k1), jstr(env, k2), jstr(env, k3) };
    char *mp[4] = { jstr(env, btid), lld(sqn), lld(ksLifetime), jstr(env, msg) };
    char *name = jstr(env, ksName), *given = jstr(env, mac);
    char *kt = join(k3 != NULL ? 3 : 2, kp), *text = join(4, mp);
    char expected[65], ks[65], path[8192];
    uint8_t key[32];
    sha256_ctx ctx;
    jboolean ok = JNI_FALSE;
    FILE *fp;
    (void)cls;
    sha256_init(&ctx); sha256_update(&ctx, kt, strlen(kt)); sha256_final(&ctx, key);
    hmac_sha256_hex(key, 32, text, expected);
    if (mac != NULL && strcasecmp(expected, given) == 0 && ks_dir[0] && name[0]) {
        hmac_sha256_hex(key, 32, "Ks", ks);
        key_path(name, path, sizeof path);
        if ((fp = fopen(path, "w")) != NULL) {
            ok = fwrite(ks, 1, 64, fp) == 64 ? JNI_TRUE : JNI_FALSE;
            if (fclose(fp) != 0) ok = JNI_FALSE;
        }
    }
    free(kt); free(text); free(name); free(given); free_all(3, kp); free_all(4, mp);
    return ok;
}

JNIEXPORT void FN(i)(JNIEnv *env, jclass cls) {
    DIR *dir;
    struct dirent *de;
    struct stat st;
    char path[8192];
    (void)env; (void)cls;
    if (ks_dir[0] == '\0' || (dir = opendir(ks_dir)) == NULL) return;
    while ((de = readdir(dir)) != NULL) {
        if (!strcmp(de->d_name, ".") || !strcmp(de->d_name, "..")) continue;
        key_path(de->d_name, path, sizeof path);
        if (lstat(path, &st) == 0 && S_ISREG(st.st_mode)) unlink(path);
    }
    closedir(dir);
}

#define EMPTY_NATIVE(fn) \
    JNIEXPORT jstring FN(fn)(JNIEnv *env, jclass cls) { (void)env; (void)cls; return NULL; }
EMPTY_NATIVE(j) EMPTY_NATIVE(k) EMPTY_NATIVE(l) EMPTY_NATIVE(m) EMPTY_NATIVE(n) EMPTY_NATIVE(o) EMPTY_NATIVE(p)
EMPTY_NATIVE(q) EMPTY_NATIVE(r) EMPTY_NATIVE(s) EMPTY_NATIVE(t) EMPTY_NATIVE(u) EMPTY_NATIVE(v)
