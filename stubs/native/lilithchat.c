/*
 * Stand-in for liblilithchat, the chat SDK's native library, which can't be had: its IM link to
 * the chat server, its packet and message-file coding, its network probes and its AMR voice
 * encoder, and the game's calls into the chat. The Maven build compiles it with gcc into
 * <build folder>/native/liblilithchat.so; LilithChat's own System.loadLibrary("lilithchat")
 * loads it. Only the natives the Java side declares are here:
 *
 * - LilithChatInternal: a worker thread answers each request as the chat server would, through the class's static nativeCallback* methods: sequence numbers
 *   (nativeCallbackRunnable {"seq":n}), sent messages (kept per conversation, given a server id
 *   and time), pulls of messages, last ids and common messages, read marks and captcha answers
 *   (nativeCallbackOnActionResult {"SEQ","ACTIONID","DATA"}), and the login once a user is set
 *   (a connected notice through nativeCallbackOnActionError 300001, then nativeCallbackPostLogin
 *   with an IM session id). stop() closes the link: requests made while stopped are lost (no
 *   answer comes, as on a dead socket), sequence numbers are still handed out, answers already
 *   due wait, and resume() logs in again. While a user is logged in and the link is up, a
 *   heartbeat goes to the IM host every second (POST /whmp/im.heartbeat, a request packet of
 *   {"uid":n}); the chat server's answer, what waits there for the user (e.g. another user's
 *   friend request as a common message), goes to nativeCallbackHeartbeatResp.
 * - Packets (makeCommonRequestPacket/parseCommonResponsePacket): 'L' 'C', version 1, a flags
 *   byte (0), the payload length as 4 bytes big-endian, then the payload coded as below.
 * - encrypt/decrypt: byte i of a block (counted from its offset) XOR (0x5B ^ (i * 29)), so a
 *   block decodes wherever it is read into.
 * - AMREncoder: an AMR-NB file ("#!AMR\n") of one frame per 160 samples: the mode's frame
 *   header byte, then the mode's payload size of bytes taken from the samples (no real codec).
 * - NetworkCheckManager: TCP connects with a timeout; the answer is the time taken in ms.
 * - The game's calls (natives of the stand-in com.elvebex.warpath.gp.scripts.ChatScripts) go to
 *   the matching nativeCallback*; what the SDK tells the game (notifyNative) waits until the game
 *   takes it (ChatScripts.takeEvents).
 */
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

static JavaVM *g_vm;
static jclass g_internal;            /* LilithChatInternal */
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t g_wake = PTHREAD_COND_INITIALIZER;

/* ---------------- kept state ---------------- */

static long long g_uid;
static char *g_session, *g_server, *g_im_host, *g_proxy_ip;
static int g_im_port, g_access_type, g_network_type, g_proxy_port, g_proto_version;
static int g_stopped, g_logins;
static int g_seq;                    /* last sequence number handed out */
static long long g_last_msg_id;      /* server's message ids */
static jobject g_basic_info, g_backup_hosts;

static long long now_ms(void) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return (long long) tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

/* ---------------- growing text ---------------- */

typedef struct { char *p; size_t n, cap; } buf;

static void put(buf *b, const char *s, size_t n) {
    if (b->n + n + 1 > b->cap) {
        b->cap = (b->n + n + 1) * 2;
        b->p = realloc(b->p, b->cap);
    }
    memcpy(b->p + b->n, s, n);
    b->n += n;
    b->p[b->n] = 0;
}

static void putf(buf *b, const char *fmt, ...) {
    char tmp[256];
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(tmp, sizeof tmp, fmt, ap);
    va_end(ap);
    put(b, tmp, n < (int) sizeof tmp ? (size_t) n : sizeof tmp - 1);
}

/* ---------------- top-level members of a JSON object ---------------- */

static const char *skip_ws(const char *p, const char *e) {
    while (p < e && (*p == ' ' || *p == '\t' || *p == '\n' || *p == '\r')) p++;
    return p;
}

static const char *skip_value(const char *p, const char *e) {
    p = skip_ws(p, e);
    int depth = 0;
    do {
        if (p >= e) return e;
        if (*p == '"') {
            for (p++; p < e && *p != '"'; p++) if (*p == '\\') p++;
        } else if (*p == '{' || *p == '[') {
            depth++;
        } else if (*p == '}' || *p == ']') {
            depth--;
        } else if (depth == 0) {
            while (p < e && *p != ',' && *p != '}' && *p != ']' && *p != ' ') p++;
            return p;
        }
        p++;
    } while (depth > 0);
    return p;
}

/* Calls fn for each member of the object: key (without quotes), member start, value, end. */
typedef int (*member_fn)(void *ctx, const char *k, size_t kn, const char *ms, const char *vs, const char *ve);

static void members(const char *s, size_t len, member_fn fn, void *ctx) {
    const char *e = s + len, *p = skip_ws(s, e);
    if (p >= e || *p != '{') return;
    for (p++;;) {
        p = skip_ws(p, e);
        if (p >= e || *p != '"') return;
        const char *ms = p, *ke = skip_value(p, e);
        p = skip_ws(ke, e);
        if (p >= e || *p != ':') return;
        const char *vs = skip_ws(p + 1, e), *ve = skip_value(vs, e);
        if (fn(ctx, ms + 1, (size_t) (ke - ms - 2), ms, vs, ve)) return;
        p = skip_ws(ve, e);
        if (p >= e || *p != ',') return;
        p++;
    }
}

typedef struct { const char *key; const char *vs, *ve; } find_ctx;

static int find_fn(void *c, const char *k, size_t kn, const char *ms, const char *vs, const char *ve) {
    find_ctx *f = c;
    (void) ms;
    if (strlen(f->key) != kn || strncmp(f->key, k, kn)) return 0;
    f->vs = vs;
    f->ve = ve;
    return 1;
}

static long long json_long(const char *s, size_t len, const char *key, long long def) {
    find_ctx f = {key, NULL, NULL};
    members(s, len, find_fn, &f);
    if (!f.vs) return def;
    if (*f.vs == 't') return 1;
    if (*f.vs == 'f' || *f.vs == 'n') return 0;
    return strtoll(f.vs, NULL, 10);
}

/* true when the member is a non-empty string */
static int json_has_text(const char *s, size_t len, const char *key) {
    find_ctx f = {key, NULL, NULL};
    members(s, len, find_fn, &f);
    return f.vs && *f.vs == '"' && f.ve - f.vs > 2;
}

typedef struct { const char *const *drop; buf *out; int first; } copy_ctx;

static int copy_fn(void *c, const char *k, size_t kn, const char *ms, const char *vs, const char *ve) {
    copy_ctx *cc = c;
    (void) vs;
    for (const char *const *d = cc->drop; *d; d++)
        if (strlen(*d) == kn && !strncmp(*d, k, kn)) return 0;
    if (!cc->first) put(cc->out, ",", 1);
    put(cc->out, ms, (size_t) (ve - ms));
    cc->first = 0;
    return 0;
}

/* Appends the object's members, less the dropped ones, to out (no braces); returns how many. */
static int copy_members(buf *out, const char *s, size_t len, const char *const *drop) {
    copy_ctx cc = {drop, out, 1};
    members(s, len, copy_fn, &cc);
    return !cc.first;
}

/* ---------------- Java strings and arrays ---------------- */

static JNIEnv *env_here(void) {
    JNIEnv *env = NULL;
    if ((*g_vm)->GetEnv(g_vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK)
        (*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **) &env, NULL);
    return env;
}

static void clear_exception(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static jbyteArray to_bytes(JNIEnv *env, const void *p, size_t n) {
    jbyteArray a = (*env)->NewByteArray(env, (jsize) n);
    if (a && n) (*env)->SetByteArrayRegion(env, a, 0, (jsize) n, (const jbyte *) p);
    return a;
}

/* Malloc'd copy of an array's bytes (NUL-terminated); *n gets the length. */
static char *from_bytes(JNIEnv *env, jbyteArray a, jint off, jint len, size_t *n) {
    char *p = calloc((size_t) (len > 0 ? len : 0) + 1, 1);
    if (a && len > 0) (*env)->GetByteArrayRegion(env, a, off, len, (jbyte *) p);
    if (n) *n = (size_t) (len > 0 ? len : 0);
    return p;
}

/* Malloc'd UTF-8 of a Java string (NULL for null). */
static char *utf8(JNIEnv *env, jstring s) {
    if (!s) return NULL;
    jclass cls = (*env)->GetObjectClass(env, s);
    jmethodID get = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
    jbyteArray a = (*env)->CallObjectMethod(env, s, get, (*env)->NewStringUTF(env, "UTF-8"));
    char *p = from_bytes(env, a, 0, (*env)->GetArrayLength(env, a), NULL);
    (*env)->DeleteLocalRef(env, a);
    (*env)->DeleteLocalRef(env, cls);
    return p;
}

static jstring jstr(JNIEnv *env, const char *s) {
    if (!s) return NULL;
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
    jbyteArray a = to_bytes(env, s, strlen(s));
    jstring r = (*env)->NewObject(env, cls, init, a, (*env)->NewStringUTF(env, "UTF-8"));
    (*env)->DeleteLocalRef(env, a);
    return r;
}

static jbyteArray str_bytes(JNIEnv *env, jstring s) {
    char *p = utf8(env, s);
    jbyteArray a = to_bytes(env, p ? p : "", p ? strlen(p) : 0);
    free(p);
    return a;
}

static void call_internal(JNIEnv *env, const char *name, const char *sig, ...) {
    jmethodID m = (*env)->GetStaticMethodID(env, g_internal, name, sig);
    if (!m) { clear_exception(env); return; }
    va_list ap;
    va_start(ap, sig);
    (*env)->CallStaticVoidMethodV(env, g_internal, m, ap);
    va_end(ap);
    clear_exception(env);
}

/* ---------------- coding ---------------- */

static void code_bytes(unsigned char *p, size_t n) {
    for (size_t i = 0; i < n; i++) p[i] ^= (unsigned char) (0x5B ^ (i * 29));
}

/* The request packet of a Java string's UTF-8 (null: empty). */
static jbyteArray make_packet(JNIEnv *env, jstring json) {
    char *payload = utf8(env, json);
    size_t n = payload ? strlen(payload) : 0;
    unsigned char *p = malloc(n + 8);
    p[0] = 'L'; p[1] = 'C'; p[2] = 1; p[3] = 0;
    p[4] = (unsigned char) (n >> 24); p[5] = (unsigned char) (n >> 16);
    p[6] = (unsigned char) (n >> 8); p[7] = (unsigned char) n;
    if (n) memcpy(p + 8, payload, n);
    code_bytes(p + 8, n);
    jbyteArray a = to_bytes(env, p, n + 8);
    free(p);
    free(payload);
    return a;
}

/* ---------------- the server's side: messages ---------------- */

typedef struct { int type; long long target, sender, id, time; char *json; } message;
static message *g_msgs;
static size_t g_nmsgs, g_capmsgs;

/* The conversation of user uid that a message is in (0: not the user's); type 2 is one-to-one. */
static long long peer_of(const message *m, long long uid) {
    if (m->type != 2) return m->target;
    if (m->sender == uid) return m->target;
    if (m->target == uid) return m->sender;
    return 0;
}

/* ---------------- jobs the worker answers ---------------- */

enum { SEQ, SEND = 1, PULL_CHAT, PULL_COMMON, LAST_IDS, MARK_READ, CAPTCHA_ACTIVE, CAPTCHA_SUBMIT, LOGIN };

typedef struct job { int kind, seq, arg; char *data; size_t n; struct job *next; } job;
static job *g_head, *g_tail;
static pthread_t g_worker;
static int g_worker_started;

static void *work(void *unused);
static void *beat(void *unused);

static void enqueue(int kind, int seq, int arg, char *data, size_t n) {
    job *j = calloc(1, sizeof *j);
    j->kind = kind; j->seq = seq; j->arg = arg; j->data = data; j->n = n;
    pthread_mutex_lock(&g_lock);
    if (g_stopped && kind != SEQ && kind != LOGIN) {     /* the link is down: the request is lost */
        pthread_mutex_unlock(&g_lock);
        free(data);
        free(j);
        return;
    }
    if (g_tail) g_tail->next = j; else g_head = j;
    g_tail = j;
    if (!g_worker_started && pthread_create(&g_worker, NULL, work, NULL) == 0) {
        pthread_detach(g_worker);
        g_worker_started = 1;
        pthread_t beater;
        if (pthread_create(&beater, NULL, beat, NULL) == 0) pthread_detach(beater);
    }
    pthread_cond_signal(&g_wake);
    pthread_mutex_unlock(&g_lock);
}

static void enqueue_bytes(JNIEnv *env, int kind, int seq, int arg, jbyteArray data) {
    size_t n = 0;
    char *p = from_bytes(env, data, 0, data ? (*env)->GetArrayLength(env, data) : 0, &n);
    enqueue(kind, seq, arg, p, n);
}

static void answer(JNIEnv *env, int seq, int action, buf *data) {
    buf b = {0};
    putf(&b, "{\"SEQ\":%d,\"ACTIONID\":%d,\"DATA\":", seq, action);
    put(&b, data->p ? data->p : "{}", data->p ? data->n : 2);
    put(&b, "}", 1);
    jbyteArray a = to_bytes(env, b.p, b.n);
    call_internal(env, "nativeCallbackOnActionResult", "([B)V", a);
    (*env)->DeleteLocalRef(env, a);
    free(b.p);
}

static void put_message(buf *b, const message *m) {
    put(b, m->json, strlen(m->json));
}

static void handle(JNIEnv *env, job *j) {
    buf d = {0};
    pthread_mutex_lock(&g_lock);
    long long uid = g_uid;
    pthread_mutex_unlock(&g_lock);
    switch (j->kind) {
    case SEQ: {
        pthread_mutex_lock(&g_lock);
        if (++g_seq <= 0) g_seq = 1;
        int seq = g_seq;
        pthread_mutex_unlock(&g_lock);
        putf(&d, "{\"seq\":%d}", seq);
        jbyteArray a = to_bytes(env, d.p, d.n);
        call_internal(env, "nativeCallbackRunnable", "(I[B)V", j->seq, a);
        (*env)->DeleteLocalRef(env, a);
        break;
    }
    case SEND: {
        static const char *const drop[] = {"msg_id", "timestamp", "uid", "extra1", "extra2", NULL};
        message m = {(int) json_long(j->data, j->n, "msg_type", 0), json_long(j->data, j->n, "target_id", 0),
                     uid ? uid : json_long(j->data, j->n, "uid", 0), ++g_last_msg_id, now_ms(), NULL};
        buf s = {0};
        put(&s, "{", 1);
        if (copy_members(&s, j->data, j->n, drop)) put(&s, ",", 1);
        putf(&s, "\"msg_id\":%lld,\"timestamp\":%lld,\"uid\":%lld}", m.id, m.time, m.sender);
        m.json = s.p;
        if (g_nmsgs == g_capmsgs) {
            g_capmsgs = g_capmsgs ? g_capmsgs * 2 : 64;
            g_msgs = realloc(g_msgs, g_capmsgs * sizeof *g_msgs);
        }
        g_msgs[g_nmsgs++] = m;
        putf(&d, "{\"msg_id\":%lld,\"timestamp\":%lld}", m.id, m.time);
        answer(env, j->seq, SEND, &d);
        break;
    }
    case PULL_CHAT: {
        int type = (int) json_long(j->data, j->n, "msg_type", 0);
        long long target = json_long(j->data, j->n, "target_id", 0);
        long long from = json_long(j->data, j->n, "from_msg_id", 0);
        int older = (int) json_long(j->data, j->n, "older", 0);
        long long count = json_long(j->data, j->n, "count", 20);
        /* the newest `count` messages after from (before it when older; from 0: the newest) */
        size_t first = g_nmsgs, taken = 0;
        for (size_t i = g_nmsgs; i-- > 0 && (long long) taken < count;) {
            message *m = &g_msgs[i];
            if (m->type != type || peer_of(m, uid) != target) continue;
            if (older ? (from > 0 && m->id >= from) : m->id <= from) continue;
            first = i;
            taken++;
        }
        put(&d, "{\"messages\":[", 13);
        int comma = 0;
        for (size_t i = first; i < g_nmsgs && taken > 0; i++) {
            message *m = &g_msgs[i];
            if (m->type != type || peer_of(m, uid) != target) continue;
            if (older ? (from > 0 && m->id >= from) : m->id <= from) continue;
            if (comma++) put(&d, ",", 1);
            put_message(&d, m);
            taken--;
        }
        put(&d, "]}", 2);
        answer(env, j->seq, PULL_CHAT, &d);
        break;
    }
    case PULL_COMMON:
        /* commands wait at the chat server and come with the heartbeat's answer: none after the client's last id here */
        putf(&d, "{\"messages\":[],\"last_msg_id\":%lld}", json_long(j->data, j->n, "from_msg_id", 0));
        answer(env, j->seq, PULL_COMMON, &d);
        break;
    case LAST_IDS: {
        put(&d, "{\"last_msg_ids\":[", 17);
        int comma = 0;
        for (size_t i = g_nmsgs; i-- > 0;) {
            message *m = &g_msgs[i];
            long long peer = peer_of(m, uid);
            if (!peer || (j->arg >= 0 && m->type != j->arg)) continue;
            size_t k = g_nmsgs;      /* newest of its conversation only */
            while (--k > i && !(g_msgs[k].type == m->type && peer_of(&g_msgs[k], uid) == peer)) {}
            if (k != i) continue;
            if (comma++) put(&d, ",", 1);
            putf(&d, "{\"msg_type\":%d,\"target_id\":%lld,\"msg_id\":%lld}", m->type, peer, m->id);
        }
        put(&d, "]}", 2);
        answer(env, j->seq, LAST_IDS, &d);
        break;
    }
    case MARK_READ:
    case CAPTCHA_ACTIVE:
        put(&d, j->data, j->n);      /* acknowledged with what was sent */
        answer(env, j->seq, j->kind, &d);
        break;
    case CAPTCHA_SUBMIT:
        putf(&d, "{\"success\":%s}",
             json_long(j->data, j->n, "success", 0) && json_has_text(j->data, j->n, "token") ? "true" : "false");
        answer(env, j->seq, CAPTCHA_SUBMIT, &d);
        break;
    case LOGIN: {
        pthread_mutex_lock(&g_lock);
        int proto = g_proto_version, n = ++g_logins;
        putf(&d, "connected %s:%d", g_im_host ? g_im_host : "", g_im_port);
        pthread_mutex_unlock(&g_lock);
        if (!uid) break;
        jbyteArray a = to_bytes(env, d.p, d.n);
        call_internal(env, "nativeCallbackOnActionError", "(II[B)V", 0, 300001, a);
        (*env)->DeleteLocalRef(env, a);
        d.n = 0;
        putf(&d, "im-%lld-%d", uid, n);
        a = to_bytes(env, d.p, d.n);
        call_internal(env, "nativeCallbackPostLogin", "([BI)V", a, proto);
        (*env)->DeleteLocalRef(env, a);
        break;
    }
    }
    free(d.p);
}

static void *work(void *unused) {
    (void) unused;
    JNIEnv *env = env_here();
    for (;;) {
        pthread_mutex_lock(&g_lock);
        /* sequence numbers are the library's own: they are handed out while stopped too */
        while (!g_head || !g_internal || (g_stopped && g_head->kind != SEQ)) pthread_cond_wait(&g_wake, &g_lock);
        job *j = g_head;
        g_head = j->next;
        if (!g_head) g_tail = NULL;
        pthread_mutex_unlock(&g_lock);
        handle(env, j);
        (*env)->ExceptionClear(env);
        free(j->data);
        free(j);
    }
    return NULL;
}

/* ---------------- LilithChatInternal natives ---------------- */

#define NATIVE(ret, name) JNIEXPORT ret JNICALL Java_sh_lilith_lilithchat_jni_LilithChatInternal_##name

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void) reserved;
    g_vm = vm;
    return JNI_VERSION_1_6;
}

NATIVE(void, initJNI)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&g_lock);
    if (g_internal) (*env)->DeleteGlobalRef(env, g_internal);
    g_internal = (*env)->NewGlobalRef(env, cls);
    pthread_cond_signal(&g_wake);
    pthread_mutex_unlock(&g_lock);
}

NATIVE(void, requestSeqId)(JNIEnv *env, jclass cls, jint callbackId) {
    (void) env; (void) cls;
    enqueue(SEQ, callbackId, 0, NULL, 0);
}

NATIVE(void, setAccessType)(JNIEnv *env, jclass cls, jint type) {
    (void) env; (void) cls;
    g_access_type = type;
}

NATIVE(void, setNetworkTypeAndProxy)(JNIEnv *env, jclass cls, jint type, jstring ip, jint port) {
    (void) cls;
    char *p = utf8(env, ip);
    pthread_mutex_lock(&g_lock);
    g_network_type = type;
    free(g_proxy_ip);
    g_proxy_ip = p;
    g_proxy_port = port;
    pthread_mutex_unlock(&g_lock);
}

NATIVE(void, renewSocket)(JNIEnv *env, jclass cls) {
    (void) env; (void) cls;
    enqueue(LOGIN, 0, 0, NULL, 0);
}

NATIVE(jobject, sendWhmpJsonRequest)(JNIEnv *env, jclass cls, jstring module, jint flag, jint type, jstring data) {
    (void) cls; (void) module; (void) flag; (void) type;
    return make_packet(env, data);
}

NATIVE(void, sendChatMessage)(JNIEnv *env, jclass cls, jint seq, jbyteArray data) {
    (void) cls;
    enqueue_bytes(env, SEND, seq, 0, data);
}

NATIVE(void, pullCommonMessage)(JNIEnv *env, jclass cls, jint seq, jbyteArray data) {
    (void) cls;
    enqueue_bytes(env, PULL_COMMON, seq, 0, data);
}

NATIVE(void, pullChatMessage)(JNIEnv *env, jclass cls, jint seq, jbyteArray data) {
    (void) cls;
    enqueue_bytes(env, PULL_CHAT, seq, 0, data);
}

NATIVE(void, sendSubmitCaptchaMessage)(JNIEnv *env, jclass cls, jint seq, jbyteArray data) {
    (void) cls;
    enqueue_bytes(env, CAPTCHA_SUBMIT, seq, 0, data);
}

NATIVE(void, sendActivedCaptchaMessage)(JNIEnv *env, jclass cls, jint seq, jbyteArray data) {
    (void) cls;
    enqueue_bytes(env, CAPTCHA_ACTIVE, seq, 0, data);
}

NATIVE(void, pullLastMsgId)(JNIEnv *env, jclass cls, jint seq) {
    (void) env; (void) cls;
    enqueue(LAST_IDS, seq, -1, NULL, 0);
}

NATIVE(void, pullLastMsgIdV2)(JNIEnv *env, jclass cls, jint seq, jint type) {
    (void) env; (void) cls;
    enqueue(LAST_IDS, seq, type, NULL, 0);
}

NATIVE(void, sendMarkReadMessage)(JNIEnv *env, jclass cls, jint seq, jbyteArray data) {
    (void) cls;
    enqueue_bytes(env, MARK_READ, seq, 0, data);
}

static void code_region(JNIEnv *env, jbyteArray src, jint off, jint len) {
    if (!src || len <= 0) return;
    char *p = from_bytes(env, src, off, len, NULL);
    code_bytes((unsigned char *) p, (size_t) len);
    (*env)->SetByteArrayRegion(env, src, off, len, (const jbyte *) p);
    free(p);
}

NATIVE(void, encrypt)(JNIEnv *env, jclass cls, jbyteArray src, jint off, jint len) {
    (void) cls;
    code_region(env, src, off, len);
}

NATIVE(void, decrypt)(JNIEnv *env, jclass cls, jbyteArray src, jint off, jint len) {
    (void) cls;
    code_region(env, src, off, len);
}

NATIVE(jbyteArray, makeCommonRequestPacket)(JNIEnv *env, jclass cls, jstring json) {
    (void) cls;
    return make_packet(env, json);
}

NATIVE(jbyteArray, parseCommonResponsePacket)(JNIEnv *env, jclass cls, jint region, jbyteArray packet) {
    (void) cls; (void) region;
    jint total = packet ? (*env)->GetArrayLength(env, packet) : 0;
    if (total < 8) return NULL;
    unsigned char *p = (unsigned char *) from_bytes(env, packet, 0, total, NULL);
    size_t n = ((size_t) p[4] << 24) | ((size_t) p[5] << 16) | ((size_t) p[6] << 8) | p[7];
    jbyteArray a = NULL;
    if (p[0] == 'L' && p[1] == 'C' && p[2] == 1 && n <= (size_t) total - 8) {
        code_bytes(p + 8, n);
        a = to_bytes(env, p + 8, n);
    }
    free(p);
    return a;
}

/* ---------------- what the SDK tells the game ---------------- */

#define MAX_EVENTS 1024
typedef struct event { int se_id; char *data; size_t n; struct event *next; } event;
static event *g_events, *g_events_tail;
static int g_nevents;

NATIVE(void, notifyNative)(JNIEnv *env, jclass cls, jint seId, jbyteArray res) {
    (void) cls;
    event *e = calloc(1, sizeof *e);
    e->se_id = seId;
    e->data = from_bytes(env, res, 0, res ? (*env)->GetArrayLength(env, res) : 0, &e->n);
    pthread_mutex_lock(&g_lock);
    if (g_nevents == MAX_EVENTS) {       /* a game that never looks loses the oldest */
        event *old = g_events;
        g_events = old->next;
        free(old->data);
        free(old);
        g_nevents--;
    }
    if (g_events_tail) g_events_tail->next = e; else g_events = e;
    g_events_tail = e;
    g_nevents++;
    pthread_mutex_unlock(&g_lock);
}

NATIVE(void, setCurUIDAndSessionIdAndServerId)(JNIEnv *env, jclass cls, jlong uid, jstring session, jstring server) {
    (void) cls;
    char *s = utf8(env, session), *v = utf8(env, server);
    pthread_mutex_lock(&g_lock);
    g_uid = uid;
    free(g_session); g_session = s;
    free(g_server); g_server = v;
    pthread_mutex_unlock(&g_lock);
    if (uid) enqueue(LOGIN, 0, 0, NULL, 0);
}

NATIVE(void, setIMHostAndPort)(JNIEnv *env, jclass cls, jstring host, jint port) {
    (void) cls;
    char *h = utf8(env, host);
    pthread_mutex_lock(&g_lock);
    free(g_im_host);
    g_im_host = h;
    g_im_port = port;
    pthread_mutex_unlock(&g_lock);
}

static void keep(JNIEnv *env, jobject *slot, jobject o) {
    pthread_mutex_lock(&g_lock);
    if (*slot) (*env)->DeleteGlobalRef(env, *slot);
    *slot = o ? (*env)->NewGlobalRef(env, o) : NULL;
    pthread_mutex_unlock(&g_lock);
}

NATIVE(void, setBasicInfo)(JNIEnv *env, jclass cls, jobject info) {
    (void) cls;
    keep(env, &g_basic_info, info);
    jfieldID f = info ? (*env)->GetFieldID(env, (*env)->GetObjectClass(env, info), "protoVersion", "I") : NULL;
    if (f) g_proto_version = (*env)->GetIntField(env, info, f);
    clear_exception(env);
}

NATIVE(void, resume)(JNIEnv *env, jclass cls) {
    (void) env; (void) cls;
    pthread_mutex_lock(&g_lock);
    int relogin = g_stopped && g_uid;
    g_stopped = 0;
    pthread_cond_signal(&g_wake);
    pthread_mutex_unlock(&g_lock);
    if (relogin) enqueue(LOGIN, 0, 0, NULL, 0);
}

NATIVE(void, stop)(JNIEnv *env, jclass cls) {
    (void) env; (void) cls;
    pthread_mutex_lock(&g_lock);
    g_stopped = 1;
    pthread_mutex_unlock(&g_lock);
}

NATIVE(jobjectArray, resolveDomain)(JNIEnv *env, jclass cls, jstring domain, jint timeout) {
    (void) cls; (void) timeout;
    char *d = utf8(env, domain);
    struct addrinfo hints = {0}, *res = NULL, *r;
    hints.ai_socktype = SOCK_STREAM;
    int n = 0;
    if (d && getaddrinfo(d, NULL, &hints, &res) == 0)
        for (r = res; r; r = r->ai_next) n++;
    jobjectArray out = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
    int i = 0;
    for (r = res; r; r = r->ai_next, i++) {
        char host[NI_MAXHOST] = "";
        getnameinfo(r->ai_addr, r->ai_addrlen, host, sizeof host, NULL, 0, NI_NUMERICHOST);
        (*env)->SetObjectArrayElement(env, out, i, (*env)->NewStringUTF(env, host));
    }
    if (res) freeaddrinfo(res);
    free(d);
    return out;
}

NATIVE(void, setProtoVersion)(JNIEnv *env, jclass cls, jint version) {
    (void) env; (void) cls;
    g_proto_version = version;
}

NATIVE(void, setBackupHosts)(JNIEnv *env, jclass cls, jobject list) {
    (void) cls;
    keep(env, &g_backup_hosts, list);
}

/* ---------------- NetworkCheckManager: TCP probes ---------------- */

/* Connects to one address within timeout ms; the fd, or -1. */
static int connect_within(struct addrinfo *r, int timeout) {
    int fd = socket(r->ai_family, r->ai_socktype, r->ai_protocol);
    if (fd < 0) return -1;
    fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) | O_NONBLOCK);
    if (connect(fd, r->ai_addr, r->ai_addrlen) == 0) return fd;
    struct pollfd p = {fd, POLLOUT, 0};
    int err = 0;
    socklen_t len = sizeof err;
    if (errno == EINPROGRESS && poll(&p, 1, timeout) == 1
        && getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len) == 0 && err == 0) return fd;
    close(fd);
    return -1;
}

/* ms taken to connect (at least 1), or -1; every address when all, else the first. With
 * echo, the connected socket sends a packet and waits for an answer: -1 when it can't be sent,
 * -2 when none comes, 0 when no connection. */
static long long probe(JNIEnv *env, jstring host, jstring port, int timeout, int all, int echo) {
    char *h = utf8(env, host), *p = utf8(env, port);
    struct addrinfo hints = {0}, *res = NULL, *r;
    hints.ai_socktype = SOCK_STREAM;
    long long result = echo ? 0 : -1;
    if (h && p && getaddrinfo(h, p, &hints, &res) == 0) {
        for (r = res; r; r = all ? r->ai_next : NULL) {
            long long start = now_ms();
            int fd = connect_within(r, timeout);
            if (fd < 0) continue;
            long long cost = now_ms() - start;
            result = cost > 0 ? cost : 1;
            if (echo) {
                static const char hello[] = {'L', 'C', 1, 0, 0, 0, 0, 0};
                struct pollfd pf = {fd, POLLIN, 0};
                char in[64];
                if (send(fd, hello, sizeof hello, MSG_NOSIGNAL) != (ssize_t) sizeof hello) result = -1;
                else if (poll(&pf, 1, timeout) != 1 || recv(fd, in, sizeof in, 0) <= 0) result = -2;
                else result = (now_ms() - start) > 0 ? now_ms() - start : 1;
            }
            close(fd);
            break;
        }
    }
    if (res) freeaddrinfo(res);
    free(h);
    free(p);
    return result;
}

JNIEXPORT jlong JNICALL Java_sh_lilith_lilithchat_jni_NetworkCheckManager_testConnection(
        JNIEnv *env, jclass cls, jstring host, jstring port) {
    (void) cls;
    return probe(env, host, port, 3000, 1, 0);
}

JNIEXPORT jlong JNICALL Java_sh_lilith_lilithchat_jni_NetworkCheckManager_testConnectionNoLoop(
        JNIEnv *env, jclass cls, jstring host, jstring port, jint timeout) {
    (void) cls;
    return probe(env, host, port, timeout, 0, 0);
}

JNIEXPORT jlong JNICALL Java_sh_lilith_lilithchat_jni_NetworkCheckManager_testImServerAccessible(
        JNIEnv *env, jclass cls, jstring host, jstring port, jint timeout) {
    (void) cls;
    return probe(env, host, port, timeout, 1, 1);
}

/* ---------------- the IM link's heartbeat ---------------- */

/* The chat server's answer to a heartbeat of user uid on the IM host (JSON, malloc'd), or NULL. */
static char *heartbeat(const char *host, int port, long long uid) {
    char p[16], payload[64], in[4096];
    int n = snprintf(payload, sizeof payload, "{\"uid\":%lld}", uid);
    struct addrinfo hints = {0}, *res = NULL;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(p, sizeof p, "%d", port);
    int fd = getaddrinfo(host, p, &hints, &res) == 0 ? connect_within(res, 3000) : -1;
    if (res) freeaddrinfo(res);
    if (fd < 0) return NULL;
    struct timeval tv = {5, 0};
    fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) & ~O_NONBLOCK);
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
    const char head[8] = {'L', 'C', 1, 0, 0, 0, 0, (char) n};
    code_bytes((unsigned char *) payload, (size_t) n);
    buf b = {0};
    putf(&b, "POST /whmp/im.heartbeat HTTP/1.0\r\nConnection: close\r\nContent-Length: %d\r\n\r\n", n + 8);
    put(&b, head, sizeof head);
    put(&b, payload, (size_t) n);
    ssize_t got = send(fd, b.p, b.n, MSG_NOSIGNAL) == (ssize_t) b.n ? 1 : -1;
    for (b.n = 0; got > 0;)
        if ((got = recv(fd, in, sizeof in, 0)) > 0) put(&b, in, (size_t) got);
    close(fd);
    /* an HTTP 200 whose body is a response packet */
    char *json = NULL, *body = got == 0 && b.n > 12 && !strncmp(b.p + 8, " 200", 4) ? strstr(b.p, "\r\n\r\n") : NULL;
    unsigned char *k = body ? (unsigned char *) body + 4 : NULL;
    size_t left = k ? b.n - (size_t) ((char *) k - b.p) : 0;
    size_t m = left >= 8 ? ((size_t) k[4] << 24) | ((size_t) k[5] << 16) | ((size_t) k[6] << 8) | k[7] : 0;
    if (left >= 8 && k[0] == 'L' && k[1] == 'C' && m <= left - 8) {
        code_bytes(k + 8, m);
        json = strndup((char *) k + 8, m);
    }
    free(b.p);
    return json;
}

/* Every second a heartbeat while a user is logged in and the link is up; its answer is handed on
 * unless the user changed meanwhile. */
static void *beat(void *unused) {
    (void) unused;
    JNIEnv *env = env_here();
    for (;;) {
        sleep(1);
        pthread_mutex_lock(&g_lock);
        long long uid = g_uid;
        int port = g_im_port;
        char *host = uid && !g_stopped && g_internal && g_im_host ? strdup(g_im_host) : NULL;
        pthread_mutex_unlock(&g_lock);
        char *json = host ? heartbeat(host, port, uid) : NULL;
        pthread_mutex_lock(&g_lock);
        int same = uid == g_uid;
        pthread_mutex_unlock(&g_lock);
        if (json && same) {
            jbyteArray a = to_bytes(env, json, strlen(json));
            call_internal(env, "nativeCallbackHeartbeatResp", "([B)V", a);
            (*env)->DeleteLocalRef(env, a);
        }
        free(host);
        free(json);
    }
    return NULL;
}

/* ---------------- AMREncoder ---------------- */

/* payload bytes per 20 ms frame of MR475 ... MR122 */
static const int amr_sizes[] = {12, 13, 15, 17, 19, 20, 26, 31};
static pthread_mutex_t g_amr_lock = PTHREAD_MUTEX_INITIALIZER;
static FILE *g_amr;
static int g_amr_mode;
static unsigned char g_pcm[320];     /* a frame's 160 samples, 16-bit little-endian */
static size_t g_pcm_n;

JNIEXPORT void JNICALL Java_sh_lilith_lilithchat_jni_AMREncoder_initEncoder(
        JNIEnv *env, jclass cls, jint mode, jstring path) {
    (void) cls;
    char *p = utf8(env, path);
    pthread_mutex_lock(&g_amr_lock);
    if (g_amr) fclose(g_amr);
    g_amr = p ? fopen(p, "wb") : NULL;
    g_amr_mode = mode >= 0 && mode < 8 ? mode : 7;
    g_pcm_n = 0;
    if (g_amr) fwrite("#!AMR\n", 1, 6, g_amr);
    pthread_mutex_unlock(&g_amr_lock);
    free(p);
}

JNIEXPORT void JNICALL Java_sh_lilith_lilithchat_jni_AMREncoder_encode(
        JNIEnv *env, jclass cls, jbyteArray pcm, jint length) {
    (void) cls;
    if (!pcm || length <= 0) return;
    size_t n = 0;
    unsigned char *in = (unsigned char *) from_bytes(env, pcm, 0, length, &n);
    pthread_mutex_lock(&g_amr_lock);
    for (size_t i = 0; g_amr && i < n; i++) {
        g_pcm[g_pcm_n++] = in[i];
        if (g_pcm_n < sizeof g_pcm) continue;
        int size = amr_sizes[g_amr_mode];
        unsigned char frame[32];
        frame[0] = (unsigned char) ((g_amr_mode << 3) | 0x04);
        for (int k = 0; k < size; k++)            /* high bytes of evenly spaced samples */
            frame[1 + k] = (unsigned char) (g_pcm[(k * 160 / size) * 2 + 1] ^ 0x80);
        fwrite(frame, 1, (size_t) size + 1, g_amr);
        g_pcm_n = 0;
    }
    pthread_mutex_unlock(&g_amr_lock);
    free(in);
}

JNIEXPORT void JNICALL Java_sh_lilith_lilithchat_jni_AMREncoder_destroyEncoder(JNIEnv *env, jclass cls) {
    (void) env; (void) cls;
    pthread_mutex_lock(&g_amr_lock);
    if (g_amr) fclose(g_amr);         /* a last part-frame under 20 ms is dropped */
    g_amr = NULL;
    g_pcm_n = 0;
    pthread_mutex_unlock(&g_amr_lock);
}

/* ---------------- the game's calls (ChatScripts stand-in) ---------------- */

#define GAME(ret, name) JNIEXPORT ret JNICALL Java_com_elvebex_warpath_gp_scripts_ChatScripts_##name

/* The callbacks' class as seen from the game's class loader (loading it loads the SDK). */
static int internal(JNIEnv *env) {
    jclass c = (*env)->FindClass(env, "sh/lilith/lilithchat/jni/LilithChatInternal");
    if (!c) { clear_exception(env); return 0; }
    (*env)->DeleteLocalRef(env, c);
    return g_internal != NULL;
}

GAME(void, init)(JNIEnv *env, jclass cls, jstring envId, jstring locale) {
    (void) cls;
    if (internal(env))
        call_internal(env, "nativeCallbackInit", "(Ljava/lang/String;Ljava/lang/String;)V", envId, locale);
}

GAME(void, setUserInfo)(JNIEnv *env, jclass cls, jlong uid, jstring session, jstring server) {
    (void) cls;
    if (internal(env))
        call_internal(env, "nativeCallbackSetUserInfo", "(JLjava/lang/String;Ljava/lang/String;)V", uid, session, server);
}

GAME(void, startChatUI)(JNIEnv *env, jclass cls, jint uiType, jstring info) {
    (void) cls;
    if (internal(env))
        call_internal(env, "nativeCallbackStartLilithChatUI", "(ILjava/lang/String;)V", uiType, info);
}

GAME(void, closeChatUI)(JNIEnv *env, jclass cls) {
    (void) cls;
    if (internal(env)) call_internal(env, "nativeCallbackCloseLilithChatUI", "()V");
}

GAME(void, sendMessage)(JNIEnv *env, jclass cls, jlong target, jint chatType, jint msgType, jstring content, jstring ext) {
    (void) cls;
    if (internal(env))
        call_internal(env, "nativeCallbackSendMessage", "(JIILjava/lang/String;Ljava/lang/String;)V",
                      target, chatType, msgType, content, ext);
}

GAME(void, getChatMessageList)(JNIEnv *env, jclass cls, jlong callbackId, jlong target, jint chatType,
                               jlong index, jint count, jint selfFrom, jint contentType) {
    (void) cls;
    if (internal(env))
        call_internal(env, "nativeCallbackGetChatMessageList", "(JJIJIII)V",
                      callbackId, target, chatType, index, count, selfFrom, contentType);
}

GAME(jint, getChatUnreadCount)(JNIEnv *env, jclass cls, jlong id, jint type) {
    (void) cls;
    if (!internal(env)) return 0;
    jmethodID m = (*env)->GetStaticMethodID(env, g_internal, "nativeCallbackGetChatUnreadCount", "(JI)I");
    jint n = m ? (*env)->CallStaticIntMethod(env, g_internal, m, id, type) : 0;
    clear_exception(env);
    return n;
}

/* calls name(byte[]) with the string's UTF-8 */
static void call_with_bytes(JNIEnv *env, const char *name, jstring s) {
    if (!internal(env)) return;
    jbyteArray a = str_bytes(env, s);
    call_internal(env, name, "([B)V", a);
    (*env)->DeleteLocalRef(env, a);
}

GAME(void, setIMConfig)(JNIEnv *env, jclass cls, jstring json) {
    (void) cls;
    call_with_bytes(env, "nativeCallbackSetIMConfig", json);
}

GAME(void, addChatSelectCommand)(JNIEnv *env, jclass cls, jstring json) {
    (void) cls;
    call_with_bytes(env, "nativeCallbackAddChatSelectCommand", json);
}

GAME(void, executeShareMessage)(JNIEnv *env, jclass cls, jstring json) {
    (void) cls;
    call_with_bytes(env, "nativeCallbackExecuteShareMessage", json);
}

GAME(void, setLanguage)(JNIEnv *env, jclass cls, jstring locale) {
    (void) cls;
    if (internal(env)) call_internal(env, "nativeCallbackSetLanguage", "(Ljava/lang/String;)V", locale);
}

GAME(void, setIMViewVersion)(JNIEnv *env, jclass cls, jstring version) {
    (void) cls;
    if (internal(env)) call_internal(env, "nativeCallbackSetIMViewVersion", "(Ljava/lang/String;)V", version);
}

GAME(void, setIsShowTranslation)(JNIEnv *env, jclass cls, jboolean show) {
    (void) cls;
    if (internal(env)) call_internal(env, "nativeCallbackSetIsShowTranslation", "(Z)V", show);
}

GAME(void, log)(JNIEnv *env, jclass cls, jint level, jstring tag, jstring msg) {
    (void) cls;
    if (!internal(env)) return;
    jbyteArray t = str_bytes(env, tag), m = str_bytes(env, msg);
    call_internal(env, "nativeCallbackLog", "(I[B[B)V", level, t, m);
}

GAME(void, executeAction)(JNIEnv *env, jclass cls, jint actionId, jstring json, jbyteArray image, jint region) {
    (void) cls;
    if (!internal(env)) return;
    jbyteArray a = str_bytes(env, json);
    call_internal(env, "nativeCallbackExecuteAction", "(I[B[BI)V", actionId, a, image, region);
}

/* What the SDK told the game since the last call, oldest first, as UTF-8 text. */
GAME(jobjectArray, takeEvents)(JNIEnv *env, jclass cls) {
    (void) cls;
    pthread_mutex_lock(&g_lock);
    event *list = g_events;
    int n = g_nevents;
    g_events = g_events_tail = NULL;
    g_nevents = 0;
    pthread_mutex_unlock(&g_lock);
    jobjectArray out = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; list; i++) {
        event *e = list;
        list = e->next;
        jstring s = jstr(env, e->data);
        (*env)->SetObjectArrayElement(env, out, i, s);
        (*env)->DeleteLocalRef(env, s);
        free(e->data);
        free(e);
    }
    return out;
}
