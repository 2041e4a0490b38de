/*
 * Stand-in for the maker's native IM core librtuim (org.bralelix.rtu.im.core.CoreImpl), because
 * that library can't be had. A loopback IM peer without a server:
 *  - login answers Online, disconnect answers Offline;
 *  - a sent message is confirmed (MessageSent with its new event id); the peer then types, reads
 *    it and replies with a text computed from it ("Echo: <text>"); a message to a user whose id
 *    is not a SIP address ("<sip:...") is refused (MessageSent without success);
 *  - typing (the peer types back), status, mark-as-read, delete, history replay of what this library saw, and picture
 *    upload (the peer sends the same picture back) and download are served from memory.
 * Every call queues its answers; nativePoll detaches the whole queue as one chain, so answers
 * reach Java on the poll after the call that returned the id they carry.
 */
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/time.h>
#include <time.h>
#include "rtuim.h"

/* One message or file this library has seen (the "server" side history). */
struct rec {
    struct rec *next;
    int64_t event_id, tid, time_s;
    char *remote;
    int remote_type;
    int incoming;
    int read;
    char *text;                 /* text messages */
    int is_file;                /* files: */
    uint8_t *bytes;
    int size;
    uint8_t *preview;
    int preview_len;
    char *file_name, *file_type;
};

/* A picture being uploaded. */
struct upload {
    struct upload *next;
    int64_t job_id, event_id;
    char *remote;
    int remote_type;
    int expected, received;
    uint8_t *bytes;
    uint8_t *preview;
    int preview_len;
    char *file_name, *file_type;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct ev *pending_head, *pending_tail;
static struct rec *recs_head, *recs_tail;
static struct upload *uploads;
static int64_t last_id;
static jobject logger;          /* global ref to the Core.Log */
static jmethodID logger_message;

#define REPLY_PREFIX "Echo: "

/* ---------------------------------------------------------------------------------------- */
/* helpers (callers hold the lock unless said otherwise)                                      */

/* Ids are never 0 or -1; seeded from the wall clock (ms) so that event ids do not collide with
 * the ones kept in the app's database from earlier runs. */
static int64_t next_id(void)
{
    if (last_id == 0) {
        struct timeval tv;
        gettimeofday(&tv, NULL);
        last_id = (int64_t)tv.tv_sec * 1000 + tv.tv_usec / 1000;
    }
    return ++last_id;
}

static int64_t now_s(void)
{
    return (int64_t)time(NULL);
}

static void push(struct ev *e)
{
    if (!e)
        return;
    e->next = NULL;
    if (pending_tail)
        pending_tail->next = e;
    else
        pending_head = e;
    pending_tail = e;
}

static struct ev *push_new(int type)
{
    struct ev *e = ev_new(type);
    push(e);
    return e;
}

static void push_completed(int64_t tid, int success)
{
    struct ev *e = push_new(EV_TRANSACTION_COMPLETED);
    if (e) {
        e->tid = tid;
        e->success = success;
    }
}

static void set_remote(struct ev *e, const char *remote, int type)
{
    e->remote = dup_str(remote);
    e->remote_type = type;
}

static int same_remote(const struct rec *r, const char *remote, int type)
{
    return r->remote && remote && strcmp(r->remote, remote) == 0 && r->remote_type == type;
}

static struct rec *add_rec(int64_t event_id, int64_t tid, const char *remote, int type, int incoming, int64_t time_s)
{
    struct rec *r = calloc(1, sizeof(struct rec));
    if (!r)
        return NULL;
    r->event_id = event_id;
    r->tid = tid;
    r->remote = dup_str(remote);
    r->remote_type = type;
    r->incoming = incoming;
    r->time_s = time_s;
    if (recs_tail)
        recs_tail->next = r;
    else
        recs_head = r;
    recs_tail = r;
    return r;
}

static void free_rec(struct rec *r)
{
    free(r->remote);
    free(r->text);
    free(r->bytes);
    free(r->preview);
    free(r->file_name);
    free(r->file_type);
    free(r);
}

/* Drops the records matching: event_id (if != 0) or remote/type (if remote != NULL). */
static void drop_recs(int64_t event_id, const char *remote, int type)
{
    struct rec **pp = &recs_head, *r;
    recs_tail = NULL;
    while ((r = *pp) != NULL) {
        int match = event_id ? r->event_id == event_id : same_remote(r, remote, type);
        if (match) {
            *pp = r->next;
            free_rec(r);
        } else {
            recs_tail = r;
            pp = &r->next;
        }
    }
}

static struct rec *find_rec(int64_t event_id)
{
    struct rec *r;
    for (r = recs_head; r; r = r->next)
        if (r->event_id == event_id)
            return r;
    return NULL;
}

static struct upload *find_upload(int64_t job_id)
{
    struct upload *u;
    for (u = uploads; u; u = u->next)
        if (u->job_id == job_id)
            return u;
    return NULL;
}

static void remove_upload(struct upload *u)
{
    struct upload **pp;
    for (pp = &uploads; *pp; pp = &(*pp)->next)
        if (*pp == u) {
            *pp = u->next;
            break;
        }
    free(u->remote);
    free(u->bytes);
    free(u->preview);
    free(u->file_name);
    free(u->file_type);
    free(u);
}

/* Copy of a Java string (modified UTF-8, handed back as it is), NULL for a null string. */
static char *jstr(JNIEnv *env, jstring s)
{
    const char *c;
    char *copy;
    if (!s)
        return NULL;
    c = (*env)->GetStringUTFChars(env, s, NULL);
    if (!c)
        return NULL;
    copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

/* Sends a line to the Core.Log given to nativeSetDebug. Call WITHOUT the lock held. */
static void rt_log(JNIEnv *env, const char *fmt, ...)
{
    char buf[512];
    jobject l;
    jmethodID m;
    jstring js;
    va_list ap;

    pthread_mutex_lock(&lock);
    l = logger ? (*env)->NewLocalRef(env, logger) : NULL;
    m = logger_message;
    pthread_mutex_unlock(&lock);
    if (!l || !m)
        return;

    va_start(ap, fmt);
    vsnprintf(buf, sizeof buf, fmt, ap);
    va_end(ap);
    js = (*env)->NewStringUTF(env, buf);
    if (js) {
        (*env)->CallVoidMethod(env, l, m, (jint)0, js);
        if ((*env)->ExceptionCheck(env))
            (*env)->ExceptionClear(env);
        (*env)->DeleteLocalRef(env, js);
    }
    (*env)->DeleteLocalRef(env, l);
}

/* ---------------------------------------------------------------------------------------- */
/* the loopback peer                                                                          */

/* The peer's answer to a text: computed from what was sent. */
static char *reply_text(const char *text)
{
    size_t n = strlen(REPLY_PREFIX) + (text ? strlen(text) : 0) + 1;
    char *s = malloc(n);
    if (s)
        snprintf(s, n, "%s%s", REPLY_PREFIX, text ? text : "");
    return s;
}

/* The peer types, reads our message and replies. */
static void peer_answers_text(struct rec *out)
{
    struct ev *e;
    struct rec *in;
    int64_t t = now_s();

    if (out->remote_type == CT_USER) {
        e = push_new(EV_TYPING);
        if (e)
            set_remote(e, out->remote, out->remote_type);

        out->read = 1;
        e = push_new(EV_MESSAGE_MARKED_AS_READ);
        if (e)
            e->marked_id = out->event_id;
    }

    in = add_rec(next_id(), 0, out->remote, out->remote_type, 1, t);
    if (!in)
        return;
    in->text = reply_text(out->text);
    e = push_new(EV_MESSAGE);
    if (e) {
        e->event_id = in->event_id;
        set_remote(e, in->remote, in->remote_type);
        e->text = dup_str(in->text);
        e->time_s = t;
        e->is_new = 1;
        e->ev_status = 0;
        e->success = 1;
    }
}

static void fill_file_event(struct ev *e, const struct rec *r, int is_new)
{
    e->event_id = r->event_id;
    set_remote(e, r->remote, r->remote_type);
    e->time_s = r->time_s;
    e->is_new = is_new;
    e->ev_status = r->read ? STATUS_READ : 0;
    e->success = 1;
    e->file_size = r->size;
    e->preview = dup_bytes(r->preview, r->preview_len);
    e->preview_len = e->preview ? r->preview_len : 0;
    e->file_name = dup_str(r->file_name);
    e->file_type = dup_str(r->file_type);
}

/* The upload is complete: keep it, and the peer sends the same picture back. */
static void finish_upload(struct upload *u)
{
    struct rec *out, *in;
    struct ev *e;
    int64_t t = now_s();

    e = push_new(EV_FILE_TRANSFER_FINISHED);
    if (e) {
        e->job_id = u->job_id;
        e->event_id = u->event_id;
        e->success = 1;
    }

    out = add_rec(u->event_id, 0, u->remote, u->remote_type, 0, t);
    if (out) {
        out->is_file = 1;
        out->size = u->received;
        out->bytes = dup_bytes(u->bytes, u->received);
        out->preview = dup_bytes(u->preview, u->preview_len);
        out->preview_len = out->preview ? u->preview_len : 0;
        out->file_name = dup_str(u->file_name);
        out->file_type = dup_str(u->file_type);
    }

    in = add_rec(next_id(), 0, u->remote, u->remote_type, 1, t);
    if (in) {
        in->is_file = 1;
        in->size = u->received;
        in->bytes = dup_bytes(u->bytes, u->received);
        in->preview = dup_bytes(u->preview, u->preview_len);
        in->preview_len = in->preview ? u->preview_len : 0;
        in->file_name = dup_str(u->file_name);
        in->file_type = dup_str(u->file_type);
        e = push_new(EV_NEW_FILE);
        if (e)
            fill_file_event(e, in, 1);
    }
    remove_upload(u);
}

/* History of one contact (remote != NULL) or of all, between begin and end (seconds). */
static int64_t serve_history(const char *remote, int type, int64_t begin, int64_t end)
{
    int64_t job = next_id();
    struct rec *r;
    struct ev *e;

    e = push_new(EV_HISTORY_REQUESTED);
    if (e) {
        e->job_id = job;
        e->success = 1;
    }
    e = push_new(EV_HISTORY_BEGIN);
    if (e)
        e->job_id = job;

    for (r = recs_head; r; r = r->next) {
        if (remote && !same_remote(r, remote, type))
            continue;
        if (r->time_s < begin || r->time_s > end)
            continue;
        if (r->is_file) {
            e = push_new(r->incoming ? EV_NEW_FILE : EV_FILE_SENT);
            if (e) {
                fill_file_event(e, r, 0);
                e->job_id = job;
            }
        } else {
            e = push_new(r->incoming ? EV_MESSAGE : EV_MESSAGE_SENT);
            if (e) {
                e->event_id = r->event_id;
                e->tid = r->incoming ? 0 : r->tid;
                e->job_id = job;
                set_remote(e, r->remote, r->remote_type);
                e->text = dup_str(r->text);
                e->time_s = r->time_s;
                e->is_new = 0;
                e->ev_status = r->read ? STATUS_READ : 0;
                e->success = 1;
            }
        }
    }

    e = push_new(EV_HISTORY_DOWNLOADED);
    if (e)
        e->job_id = job;
    return job;
}

/* ---------------------------------------------------------------------------------------- */
/* CoreImpl natives                                                                           */

/* Values arrive positionally: username, terminalId, password, protoVersion, server, port. */
JNIEXPORT void JNICALL Java_org_bralelix_rtu_im_core_CoreImpl_nativeLogin(JNIEnv *env, jobject self,
        jstring username, jint terminal_id, jstring password, jlong proto_version, jstring server, jint port)
{
    char *user = jstr(env, username);
    char *host = jstr(env, server);
    int ok = user && *user;

    pthread_mutex_lock(&lock);
    push_new(ok ? EV_ONLINE : EV_OFFLINE);
    pthread_mutex_unlock(&lock);

    rt_log(env, "login %s (terminal %d) at %s:%d, proto %lld: %s", user ? user : "(null)", (int)terminal_id,
           host ? host : "(null)", (int)port, (long long)proto_version, ok ? "online" : "refused");
    free(user);
    free(host);
}

JNIEXPORT void JNICALL Java_org_bralelix_rtu_im_core_CoreImpl_nativeDisconnect(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    push_new(EV_OFFLINE);
    pthread_mutex_unlock(&lock);
    rt_log(env, "disconnect");
}

JNIEXPORT jlong JNICALL Java_org_bralelix_rtu_im_core_CoreImpl_nativePoll(JNIEnv *env, jobject self)
{
    struct ev *head;
    pthread_mutex_lock(&lock);
    head = pending_head;
    pending_head = pending_tail = NULL;
    pthread_mutex_unlock(&lock);
    return (jlong)(intptr_t)head;
}

JNIEXPORT void JNICALL Java_org_bralelix_rtu_im_core_CoreImpl_nativeSetDebug(JNIEnv *env, jobject self, jint level, jobject log)
{
    jobject ref = log ? (*env)->NewGlobalRef(env, log) : NULL;
    jmethodID m = NULL;
    jobject old;

    if (ref) {
        jclass c = (*env)->GetObjectClass(env, ref);
        m = (*env)->GetMethodID(env, c, "message", "(ILjava/lang/String;)V");
        if ((*env)->ExceptionCheck(env))
            (*env)->ExceptionClear(env);
        (*env)->DeleteLocalRef(env, c);
    }
    pthread_mutex_lock(&lock);
    old = logger;
    logger = ref;
    logger_message = m;
    pthread_mutex_unlock(&lock);
    if (old)
        (*env)->DeleteGlobalRef(env, old);
}

JNIEXPORT jlong JNICALL Java_org_bralelix_rtu_im_core_CoreImpl_nativeMarkAsRead(JNIEnv *env, jobject self,
        jlong event_id, jstring remote_id, jint type)
{
    int64_t tid;
    struct rec *r;

    pthread_mutex_lock(&lock);
    tid = next_id();
    r = find_rec(event_id);
    if (r && r->incoming)
        r->read = 1;
    push_completed(tid, 1);
    pthread_mutex_unlock(&lock);
    return tid;
}

JNIEXPORT jlong JNICALL Java_org_bralelix_rtu_im_core_CoreImpl_nativeSendMessage(JNIEnv *env, jobject self,
        jstring remote_id, jint type, jstring text, jlong preview_size)
{
    char *remote = jstr(env, remote_id);
    char *msg = jstr(env, text);
    int64_t tid, t = now_s();
    struct rec *out;
    struct ev *e;

    pthread_mutex_lock(&lock);
    tid = next_id();
    if (type == CT_USER && (!remote || strncmp(remote, "<sip:", 5) != 0)) {
        /* no such IM user: the server refuses the message */
        e = push_new(EV_MESSAGE_SENT);
        if (e) {
            e->tid = tid;
            set_remote(e, remote, type);
            e->success = 0;
        }
        pthread_mutex_unlock(&lock);
        rt_log(env, "message to %s refused: tid %lld", remote ? remote : "(null)", (long long)tid);
        free(remote);
        free(msg);
        return tid;
    }
    out = add_rec(next_id(), tid, remote, type, 0, t);
    if (out) {
        out->text = msg;
        msg = NULL;
        e = push_new(EV_MESSAGE_SENT);
        if (e) {
            e->event_id = out->event_id;
            e->tid = tid;
            set_remote(e, remote, type);
            e->text = dup_str(out->text);
            e->time_s = t;
            e->is_new = 1;
            e->success = 1;
            e->ev_status = 0;
        }
        peer_answers_text(out);
    }
    pthread_mutex_unlock(&lock);

    rt_log(env, "message to %s: tid %lld", remote ? remote : "(null)", (long long)tid);
    free(remote);
    free(msg);
    return tid;
}

JNIEXPORT jlong JNICALL Java_org_bralelix_rtu_im_core_CoreImpl_nativeLoadHistory(JNIEnv *env, jobject self,
        jstring remote_id, jint type, jlong begin, jlong end)
{
    char *remote = jstr(env, remote_id);
    int64_t job;

    pthread_mutex_lock(&lock);
    /* a null remote names nobody: an empty history */
    job = serve_history(remote ? remote : "", type, begin, end);
    pthread_mutex_unlock(&lock);
    free(remote);
    return job;
}

JNIEXPORT jlong JNICALL Java_org_bralelix_rtu_im_core_CoreImpl_nativeLoadHistoryByDialogs(JNIEnv *env, jobject self,
        jlong begin, jlong end)
{
    int64_t job;
    pthread_mutex_lock(&lock);
    job = serve_history(NULL, 0, begin, end);
    pthread_mutex_unlock(&lock);
    return job;
}

JNIEXPORT jlong JNICALL Java_org_bralelix_rtu_im_core_CoreImpl_nativeSendTyping(JNIEnv *env, jobject self,
        jstring remote_id, jint type)
{
    char *remote = jstr(env, remote_id);
    int64_t tid;
    struct ev *e;

    pthread_mutex_lock(&lock);
    tid = next_id();
    push_completed(tid, 1);
    /* the peer of a chat starts typing too */
    if (remote && type == CT_USER && strncmp(remote, "<sip:", 5) == 0) {
        e = push_new(EV_TYPING);
        if (e)
            set_remote(e, remote, type);
    }
    pthread_mutex_unlock(&lock);
    free(remote);
    return tid;
}

JNIEXPORT jlong JNICALL Java_org_bralelix_rtu_im_core_CoreImpl_nativeRequestStatus(JNIEnv *env, jobject self,
        jstring remote_id)
{
    char *remote = jstr(env, remote_id);
    int64_t tid;
    struct ev *e;

    pthread_mutex_lock(&lock);
    tid = next_id();
    /* the peer is always there; no status for a contact without an id */
    if (remote) {
        e = push_new(EV_CONTACT_STATUS);
        if (e) {
            set_remote(e, remote, CT_USER);
            e->status = 1;
            e->last_seen = now_s();
        }
    }
    push_completed(tid, 1);
    pthread_mutex_unlock(&lock);
    free(remote);
    return tid;
}

JNIEXPORT jlong JNICALL Java_org_bralelix_rtu_im_core_CoreImpl_nativeSendLocation(JNIEnv *env, jobject self,
        jstring remote_id, jint type, jdouble latitude, jdouble longitude)
{
    int64_t tid;
    pthread_mutex_lock(&lock);
    tid = next_id();
    push_completed(tid, 1);
    pthread_mutex_unlock(&lock);
    return tid;
}

JNIEXPORT jlong JNICALL Java_org_bralelix_rtu_im_core_CoreImpl_nativeDeleteEvent(JNIEnv *env, jobject self, jlong event_id)
{
    int64_t tid;
    struct ev *e;

    pthread_mutex_lock(&lock);
    tid = next_id();
    if (event_id)
        drop_recs(event_id, NULL, 0);
    e = push_new(EV_EVENT_DELETED);
    if (e) {
        e->event_id = event_id;
        e->deleted_id = event_id;
    }
    push_completed(tid, 1);
    pthread_mutex_unlock(&lock);
    return tid;
}

JNIEXPORT jlong JNICALL Java_org_bralelix_rtu_im_core_CoreImpl_nativeDeleteContactHistory(JNIEnv *env, jobject self,
        jstring remote_id, jint type)
{
    char *remote = jstr(env, remote_id);
    int64_t tid;

    pthread_mutex_lock(&lock);
    tid = next_id();
    if (remote)
        drop_recs(0, remote, type);
    push_completed(tid, 1);
    pthread_mutex_unlock(&lock);
    free(remote);
    return tid;
}

JNIEXPORT jlong JNICALL Java_org_bralelix_rtu_im_core_CoreImpl_nativeBeginSendFile(JNIEnv *env, jobject self,
        jstring remote_id, jint type, jint file_size, jbyteArray file_preview,
        jstring file_name, jstring file_description, jstring file_type)
{
    struct upload *u = calloc(1, sizeof(struct upload));
    struct ev *e;
    int64_t job;

    if (!u)
        return 0;
    u->remote = jstr(env, remote_id);
    u->remote_type = type;
    u->expected = file_size > 0 ? file_size : 0;
    u->file_name = jstr(env, file_name);
    u->file_type = jstr(env, file_type);
    if (file_preview) {
        int n = (*env)->GetArrayLength(env, file_preview);
        if (n > 0 && (u->preview = malloc((size_t)n)) != NULL) {
            (*env)->GetByteArrayRegion(env, file_preview, 0, n, (jbyte *)u->preview);
            u->preview_len = n;
        }
    }

    pthread_mutex_lock(&lock);
    job = next_id();
    u->job_id = job;
    u->event_id = next_id();
    u->next = uploads;
    uploads = u;

    e = push_new(EV_FILE_SENT);
    if (e) {
        e->event_id = u->event_id;
        e->job_id = job;
        e->is_new = 1;
        e->success = 1;
        set_remote(e, u->remote, u->remote_type);
        e->time_s = now_s();
        e->file_size = u->expected;
        e->preview = dup_bytes(u->preview, u->preview_len);
        e->preview_len = e->preview ? u->preview_len : 0;
    }
    if (u->expected > 0) {
        e = push_new(EV_NEXT_CHUNK);
        if (e)
            e->job_id = job;
    } else {
        finish_upload(u);
    }
    pthread_mutex_unlock(&lock);

    rt_log(env, "upload job %lld: %d bytes", (long long)job, (int)file_size);
    return job;
}

JNIEXPORT jlong JNICALL Java_org_bralelix_rtu_im_core_CoreImpl_nativeSendNextChunk(JNIEnv *env, jobject self,
        jlong job_id, jbyteArray data, jint size)
{
    struct upload *u;
    struct ev *e;
    int n = 0;

    if (data) {
        n = (*env)->GetArrayLength(env, data);
        if (size < n)
            n = size;
        if (n < 0)
            n = 0;
    }

    pthread_mutex_lock(&lock);
    u = find_upload(job_id);
    if (!u) {
        /* unknown upload: tell Java it failed, so that it starts over */
        e = push_new(EV_FILE_TRANSFER_FINISHED);
        if (e) {
            e->job_id = job_id;
            e->success = 0;
        }
    } else {
        if (n > 0) {
            uint8_t *grown = realloc(u->bytes, (size_t)u->received + (size_t)n);
            if (grown) {
                u->bytes = grown;
                (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *)(u->bytes + u->received));
                u->received += n;
            }
        }
        if (u->received < u->expected) {
            e = push_new(EV_NEXT_CHUNK);
            if (e)
                e->job_id = job_id;
        } else {
            finish_upload(u);
        }
    }
    pthread_mutex_unlock(&lock);
    return 1;
}

JNIEXPORT jlong JNICALL Java_org_bralelix_rtu_im_core_CoreImpl_nativeBeginDownloadFile(JNIEnv *env, jobject self,
        jlong event_id, jint chunk_size)
{
    struct rec *r;
    struct ev *e;
    int64_t job;
    int off = 0, found;

    pthread_mutex_lock(&lock);
    job = next_id();
    r = find_rec(event_id);
    found = r && r->is_file;
    if (found) {
        /* at least one chunk: the first one is what starts the download on the Java side */
        do {
            int n = r->size - off;
            if (n > CHUNK_SIZE)
                n = CHUNK_SIZE;
            if (n < 0)
                n = 0;
            e = push_new(EV_FILE_CHUNK);
            if (e) {
                e->job_id = job;
                e->event_id = r->event_id;
                e->chunk = dup_bytes(r->bytes ? r->bytes + off : NULL, n);
                e->chunk_len = e->chunk ? n : 0;
                e->file_size = r->size;
            }
            off += n;
        } while (off < r->size);
        e = push_new(EV_FILE_TRANSFER_FINISHED);
        if (e) {
            e->job_id = job;
            e->event_id = r->event_id;
            e->success = 1;
        }
    } else {
        /* no such file: the request is done (a failed transfer would be retried forever) */
        push_completed(job, 1);
    }
    pthread_mutex_unlock(&lock);

    rt_log(env, "download of %lld: job %lld%s", (long long)event_id, (long long)job, found ? "" : " (unknown file)");
    return job;
}
