/*
 * Stand-in for the native SIP library libre-lib (org.bralelix.libre.LibreNative), because the maker's
 * library is not available and would reach a real SIP proxy. It plays the SIP side on this machine:
 * it keeps a session per start(), registers accounts and answers through the LibreListener given to
 * start(), as gaps/calls.md section 5a describes.
 *
 * Shape: every JNI entry point only copies its arguments into an event and queues it on the running
 * session. One worker thread per session takes the events in time order (an event may be due later)
 * and calls the listener back from that thread, attached to the JVM, with no lock held, so a callback
 * may call into LibreNative again (register inside onLibreInitCompletion, stop inside
 * onRegistrationError). stop() never joins: the worker answers onLibreStopped and then ends itself.
 * Method ids are cached from the listener's own class (FindClass fails on native threads).
 *
 * Calls are kept in a per-session table (account, call id, number, SDPs, hold state, DTMF sent).
 * The remote side, as the server and the other party would act:
 * - REGISTER succeeds (an empty login or password gets 401; stubs.sip.SipServer can script errors);
 * - an INVITE rings 0.1 s later and is answered 0.6 s later (SipServer.setAutoAnswer(false) leaves
 *   the answer to SipServer.answer), with video when the offer has m=video;
 * - SipServer.hangUp(number): BYE for a talk, a decline for the app's ringing call, a CANCEL
 *   (caller gives up) for the party's own ringing call;
 * - a hold is taken silently, a resume is answered; DTMF is heard and recorded;
 * - a blind transfer moves the party to the target and ends the app's leg;
 * - SipServer.placeCall(pushId, number, ...) places an incoming call: the push carries pushId and
 *   number, and the app's REFER for pushId is answered with the INVITE from number.
 * What each party got (state, DTMF, transfer target, last SDP) stays readable through SipServer.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define MAX_ARGS 6

enum event_type {
    EV_INIT,
    EV_REGISTER,
    EV_STOP,
    EV_RESTART,
    EV_CLEAR_REGISTER,
    EV_SEND_INVITE,
    EV_ACCEPT,
    EV_DECLINE,
    EV_PROGRESS,
    EV_REJECT,
    EV_DTMF,
    EV_REFER_FOR_ACCOUNT,
    EV_TRANSFER_UNATTEND,
    EV_TRANSFER_ATTEND,
    EV_HOLD,
    EV_RESUME,
    /* the remote side's own steps, queued by the worker or by the SipServer control class */
    EV_PEER_RINGING,
    EV_PEER_ANSWER,
    EV_PEER_REANSWER,
    EV_PEER_HANGUP
};

static const char *event_names[] = {
    "init", "register", "stop", "restart", "clearRegister", "sendInvite", "acceptCall", "declineCall",
    "progressCall", "rejectIncomingCall", "sendDtmf", "sendReferForAccount", "transferUnattendCall",
    "transferAttendCall", "sendHold", "sendResume", "peerRinging", "peerAnswer", "peerReanswer", "peerHangUp"
};

typedef struct event {
    enum event_type type;
    char *arg[MAX_ARGS];
    int num;           /* an int argument (port, DTMF character) */
    long long due_ms;  /* monotonic time at which the event is handled */
    struct event *next;
} event;

typedef struct account {
    char *id;          /* the sipId the app passes as first argument everywhere */
    char *login;
    char *domain;
    int registered;
    struct account *next;
} account;

typedef struct call {
    char *account;
    char *id;
    char *remote;      /* remote number */
    char *local_sdp;
    char *remote_sdp;
    int outgoing;
    int answered;
    int held;
    char dtmf[256];
    struct call *next;
} call;

typedef struct session {
    jobject listener;  /* global reference, owned by the session */
    struct {
        jmethodID onLibreInitCompletion, onLibreStopped, onSessionEnd;
        jmethodID onRegistrationSuccess, onRegistrationError;
        jmethodID onUpdateOutgoingCall, onCallRinging, onCallAnswer;
        jmethodID onCallEnded, onCallCancelled, onCallDeclineInternal;
        jmethodID onIncomingCall, onCallReInvite;
    } mid;
    char *ip;
    int port;
    char *transport;
    int accepting;     /* cleared once stop() is queued: later commands are dropped */
    event *queue;      /* sorted by due_ms */
    account *accounts;
    call *calls;
    pthread_t thread;
} session;

/*
 * The remote parties, kept across sessions (the server's side): per number, what happened last to
 * its call, the DTMF it heard, where it was transferred, the app's last SDP, and an incoming call it
 * has placed that waits for the app's REFER. Guarded by `lock`.
 */
typedef struct peer {
    char *number;
    char *push_id;     /* call id of the incoming-call push; NULL when no call is placed */
    char *display_name;
    int video;
    char *state;
    char *transfer_to;
    char *last_sdp;
    char dtmf[256];
    struct peer *next;
} peer;

static peer *peers;
static int auto_answer = 1;   /* outgoing calls are answered by themselves after the ringing */
static int failing_registrations;
static int failing_code;
static int call_counter;

static JavaVM *jvm;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t wake = PTHREAD_COND_INITIALIZER;
static session *current;      /* the session commands go to, NULL when stopped */
static char *user_agent;
static FILE *log_file;

/* ---------------------------------------------------------------- helpers */

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static char *dup_str(const char *s) {
    return strdup(s ? s : "");
}

static void log_line(const char *fmt, ...) {
    pthread_mutex_lock(&lock);
    if (log_file) {
        time_t t = time(NULL);
        struct tm tm;
        char stamp[32];
        va_list ap;
        localtime_r(&t, &tm);
        strftime(stamp, sizeof stamp, "%Y-%m-%d %H:%M:%S", &tm);
        fprintf(log_file, "%s libre: ", stamp);
        va_start(ap, fmt);
        vfprintf(log_file, fmt, ap);
        va_end(ap);
        fputc('\n', log_file);
        fflush(log_file);
    }
    pthread_mutex_unlock(&lock);
}

/* A Java string as a malloc'd UTF-8 copy; null gives "". */
static char *java_str(JNIEnv *env, jstring s) {
    const char *utf;
    char *copy;
    if (s == NULL) return dup_str("");
    utf = (*env)->GetStringUTFChars(env, s, NULL);
    copy = dup_str(utf);
    if (utf) (*env)->ReleaseStringUTFChars(env, s, utf);
    return copy;
}

static void free_event(event *e) {
    int i;
    for (i = 0; i < MAX_ARGS; i++) free(e->arg[i]);
    free(e);
}

static void free_call(call *c) {
    free(c->account); free(c->id); free(c->remote); free(c->local_sdp); free(c->remote_sdp);
    free(c);
}

static void free_account(account *a) {
    free(a->id); free(a->login); free(a->domain);
    free(a);
}

/* Queues an event on session s, in time order. Call with the lock held. */
static void enqueue_locked(session *s, event *e) {
    event **p = &s->queue;
    while (*p && (*p)->due_ms <= e->due_ms) p = &(*p)->next;
    e->next = *p;
    *p = e;
    pthread_cond_broadcast(&wake);
}

static event *new_event(enum event_type type, long long delay_ms) {
    event *e = calloc(1, sizeof *e);
    e->type = type;
    e->due_ms = now_ms() + delay_ms;
    return e;
}

/* Queues a command from Java on the running session; without one it is dropped. */
static void post(event *e) {
    int dropped = 0;
    pthread_mutex_lock(&lock);
    if (current && current->accepting) enqueue_locked(current, e);
    else dropped = 1;
    pthread_mutex_unlock(&lock);
    if (dropped) {
        log_line("%s dropped: libre is not started", event_names[e->type]);
        free_event(e);
    }
}

/* Builds and posts an event from up to MAX_ARGS Java strings. */
static void post_strings(JNIEnv *env, enum event_type type, int count, ...) {
    event *e = new_event(type, 0);
    va_list ap;
    int i;
    va_start(ap, count);
    for (i = 0; i < count && i < MAX_ARGS; i++) e->arg[i] = java_str(env, va_arg(ap, jstring));
    va_end(ap);
    post(e);
}

static account *find_account(session *s, const char *id) {
    account *a;
    for (a = s->accounts; a; a = a->next)
        if (strcmp(a->id, id) == 0) return a;
    return NULL;
}

static call *find_call(session *s, const char *account_id, const char *call_id) {
    call *c;
    for (c = s->calls; c; c = c->next)
        if (strcmp(c->id, call_id) == 0 && strcmp(c->account, account_id) == 0) return c;
    return NULL;
}

static void remove_call(session *s, call *c) {
    call **p = &s->calls;
    while (*p && *p != c) p = &(*p)->next;
    if (*p) *p = c->next;
    free_call(c);
}

/* The peer with this number; created when `create`. Call with the lock held. */
static peer *peer_locked(const char *number, int create) {
    peer *p;
    for (p = peers; p; p = p->next)
        if (strcmp(p->number, number) == 0) return p;
    if (!create) return NULL;
    p = calloc(1, sizeof *p);
    p->number = dup_str(number);
    p->state = dup_str("");
    p->transfer_to = dup_str("");
    p->last_sdp = dup_str("");
    p->next = peers;
    peers = p;
    return p;
}

static void set_str(char **field, const char *value) {
    free(*field);
    *field = dup_str(value);
}

/* Records what happened to the call with `number`, and the app's SDP when one is given. */
static void peer_note(const char *number, const char *state, const char *sdp) {
    peer *p;
    pthread_mutex_lock(&lock);
    p = peer_locked(number, 1);
    if (state) set_str(&p->state, state);
    if (sdp) set_str(&p->last_sdp, sdp);
    pthread_mutex_unlock(&lock);
}

static call *find_call_by_remote(session *s, const char *number) {
    call *c;
    for (c = s->calls; c; c = c->next)
        if (strcmp(c->remote, number) == 0) return c;
    return NULL;
}

/* Queues one of the remote side's steps for the call on session s after delay_ms. */
static void schedule(session *s, enum event_type type, const char *acc, const char *id, long long delay_ms) {
    event *e = new_event(type, delay_ms);
    e->arg[0] = dup_str(acc);
    e->arg[1] = dup_str(id);
    pthread_mutex_lock(&lock);
    enqueue_locked(s, e);
    pthread_mutex_unlock(&lock);
}

/* The remote party's session description: audio, and video when `video`; CRLF lines. */
static char *remote_sdp(int video, const char *type) {
    char *sdp = malloc(1024);
    snprintf(sdp, 1024,
             "v=0\r\no=libre 4711 1 IN IP4 127.0.0.3\r\ns=%s\r\nt=0 0\r\n"
             "m=audio 30000 RTP/AVP 111\r\nc=IN IP4 127.0.0.3\r\na=rtcp:30001 IN IP4 127.0.0.3\r\n"
             "a=rtpmap:111 opus/48000/2\r\na=sendrecv\r\n"
             "%s",
             type,
             video ? "m=video 30002 RTP/AVP 96\r\nc=IN IP4 127.0.0.3\r\na=rtcp:30003 IN IP4 127.0.0.3\r\n"
                     "a=rtpmap:96 VP8/90000\r\na=sendrecv\r\n" : "");
    return sdp;
}

/* ---------------------------------------------------------------- callbacks (worker thread only) */

static void check_exception(JNIEnv *env, const char *what) {
    if ((*env)->ExceptionCheck(env)) {
        log_line("exception thrown by listener.%s", what);
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

/* Calls a void listener method whose parameters are all Strings. */
static void call_strings(JNIEnv *env, session *s, jmethodID mid, const char *name, int count, ...) {
    jvalue args[MAX_ARGS];
    va_list ap;
    int i;
    va_start(ap, count);
    for (i = 0; i < count; i++) {
        const char *v = va_arg(ap, const char *);
        args[i].l = (*env)->NewStringUTF(env, v ? v : "");
    }
    va_end(ap);
    log_line("-> %s", name);
    (*env)->CallVoidMethodA(env, s->listener, mid, args);
    check_exception(env, name);
    for (i = 0; i < count; i++) (*env)->DeleteLocalRef(env, args[i].l);
}

static void cb_init_completion(JNIEnv *env, session *s, int success) {
    log_line("-> onLibreInitCompletion(%d)", success);
    (*env)->CallVoidMethod(env, s->listener, s->mid.onLibreInitCompletion, (jboolean) (success ? JNI_TRUE : JNI_FALSE));
    check_exception(env, "onLibreInitCompletion");
}

static void cb_stopped(JNIEnv *env, session *s) {
    log_line("-> onLibreStopped");
    (*env)->CallVoidMethod(env, s->listener, s->mid.onLibreStopped);
    check_exception(env, "onLibreStopped");
}

static void cb_registration_error(JNIEnv *env, session *s, const char *acc, int sip_code, int error) {
    jstring jacc = (*env)->NewStringUTF(env, acc);
    log_line("-> onRegistrationError(%s, %d, %d)", acc, sip_code, error);
    (*env)->CallVoidMethod(env, s->listener, s->mid.onRegistrationError, jacc, (jint) sip_code, (jint) error);
    check_exception(env, "onRegistrationError");
    (*env)->DeleteLocalRef(env, jacc);
}

/* ---------------------------------------------------------------- the SIP side */

static void do_register(JNIEnv *env, session *s, event *e) {
    /* register(sipId, login, password, ip, port, domain) */
    const char *acc = e->arg[0], *login = e->arg[1], *password = e->arg[2], *domain = e->arg[5];
    account *a = find_account(s, acc);
    if (!a) {
        a = calloc(1, sizeof *a);
        a->id = dup_str(acc);
        a->next = s->accounts;
        s->accounts = a;
    }
    free(a->login); a->login = dup_str(login);
    free(a->domain); a->domain = dup_str(domain);
    log_line("REGISTER %s as %s@%s via %s:%s", acc, login, domain, e->arg[3], e->arg[4]);
    pthread_mutex_lock(&lock);
    if (failing_registrations > 0) {
        /* the registrar answers with the error it was told to give */
        int code = failing_code;
        failing_registrations--;
        pthread_mutex_unlock(&lock);
        a->registered = 0;
        cb_registration_error(env, s, acc, code, 1);
        return;
    }
    pthread_mutex_unlock(&lock);
    if (*login == '\0' || *password == '\0') {
        /* the registrar challenges and no credentials can answer it */
        a->registered = 0;
        cb_registration_error(env, s, acc, 401, 1);
        return;
    }
    a->registered = 1;
    call_strings(env, s, s->mid.onRegistrationSuccess, "onRegistrationSuccess", 1, acc);
}

static void do_stop(JNIEnv *env, session *s, int tell) {
    while (s->calls) remove_call(s, s->calls);
    while (s->accounts) {
        account *a = s->accounts;
        s->accounts = a->next;
        free_account(a);
    }
    if (tell) cb_stopped(env, s);
}

static void handle_event(JNIEnv *env, session *s, event *e) {
    call *c;
    /* the first two arguments only: a register's third one is the password */
    log_line("<- %s(%s, %s)", event_names[e->type], e->arg[0] ? e->arg[0] : "", e->arg[1] ? e->arg[1] : "");
    switch (e->type) {
        case EV_INIT:
            cb_init_completion(env, s, s->ip[0] != '\0' && s->port > 0 && s->port < 65536);
            break;
        case EV_REGISTER:
            do_register(env, s, e);
            break;
        case EV_RESTART: {
            /* new address: every registered account registers again from it */
            account *a;
            free(s->ip);
            s->ip = dup_str(e->arg[0]);
            for (a = s->accounts; a; a = a->next)
                if (a->registered) call_strings(env, s, s->mid.onRegistrationSuccess, "onRegistrationSuccess", 1, a->id);
            break;
        }
        case EV_CLEAR_REGISTER: {
            account *a;
            for (a = s->accounts; a; a = a->next) a->registered = 0;
            break;
        }
        case EV_SEND_INVITE:
            /* sendInvite(sipId, number, callId, sdp): the remote party rings, then answers */
            c = calloc(1, sizeof *c);
            c->account = dup_str(e->arg[0]);
            c->remote = dup_str(e->arg[1]);
            c->id = dup_str(e->arg[2]);
            c->local_sdp = dup_str(e->arg[3]);
            c->remote_sdp = dup_str("");
            c->outgoing = 1;
            c->next = s->calls;
            s->calls = c;
            peer_note(c->remote, "invited", c->local_sdp);
            schedule(s, EV_PEER_RINGING, c->account, c->id, 100);
            pthread_mutex_lock(&lock);
            if (auto_answer) {
                event *a = new_event(EV_PEER_ANSWER, 600);
                a->arg[0] = dup_str(c->remote);
                enqueue_locked(s, a);
            }
            pthread_mutex_unlock(&lock);
            break;
        case EV_PEER_RINGING:
            if ((c = find_call(s, e->arg[0], e->arg[1])) != NULL && !c->answered) {
                peer_note(c->remote, "ringing", NULL);
                call_strings(env, s, s->mid.onCallRinging, "onCallRinging", 3, c->account, c->id, "");
            }
            break;
        case EV_PEER_ANSWER:
            /* the remote party with number arg 0 takes its outgoing call; video when offered */
            if ((c = find_call_by_remote(s, e->arg[0])) != NULL && c->outgoing && !c->answered) {
                c->answered = 1;
                free(c->remote_sdp);
                c->remote_sdp = remote_sdp(strstr(c->local_sdp, "m=video") != NULL, "answer");
                peer_note(c->remote, "answered", NULL);
                call_strings(env, s, s->mid.onCallAnswer, "onCallAnswer", 3, c->account, c->id, c->remote_sdp);
            }
            break;
        case EV_PEER_REANSWER:
            /* 200 OK to a re-INVITE (resume) */
            if ((c = find_call(s, e->arg[0], e->arg[1])) != NULL) {
                peer_note(c->remote, "resumed", NULL);
                call_strings(env, s, s->mid.onCallAnswer, "onCallAnswer", 3, c->account, c->id, c->remote_sdp);
            }
            break;
        case EV_PEER_HANGUP:
            /* the remote party with number arg 0 hangs up: BYE when answered, CANCEL when its own
               call still rings, a decline when the app's call to it still rings */
            if ((c = find_call_by_remote(s, e->arg[0])) != NULL) {
                char *acc = dup_str(c->account), *id = dup_str(c->id);
                int answered = c->answered, outgoing = c->outgoing;
                remove_call(s, c);
                if (answered) {
                    peer_note(e->arg[0], "hung up", NULL);
                    call_strings(env, s, s->mid.onCallEnded, "onCallEnded", 2, acc, id);
                } else if (outgoing) {
                    peer_note(e->arg[0], "declined", NULL);
                    call_strings(env, s, s->mid.onCallDeclineInternal, "onCallDeclineInternal", 2, acc, id);
                } else {
                    peer_note(e->arg[0], "gave up", NULL);
                    call_strings(env, s, s->mid.onCallCancelled, "onCallCancelled", 2, acc, id);
                }
                free(acc);
                free(id);
            }
            break;
        case EV_ACCEPT:
            /* acceptCall(sipId, callId, sdp) */
            if ((c = find_call(s, e->arg[0], e->arg[1])) != NULL) {
                c->answered = 1;
                free(c->local_sdp);
                c->local_sdp = dup_str(e->arg[2]);
                peer_note(c->remote, "answered", c->local_sdp);
            }
            break;
        case EV_DECLINE:
        case EV_REJECT:
            /* declineCall / rejectIncomingCall(sipId, callId): the call is gone, no answer */
            if ((c = find_call(s, e->arg[0], e->arg[1])) != NULL) {
                peer_note(c->remote, e->type == EV_REJECT ? "rejected" : "ended", NULL);
                remove_call(s, c);
            }
            break;
        case EV_DTMF:
            /* sendDtmf(sipId, callId, digit) */
            if ((c = find_call(s, e->arg[0], e->arg[1])) != NULL) {
                peer *p;
                size_t n = strlen(c->dtmf);
                if (n + 1 < sizeof c->dtmf) {
                    c->dtmf[n] = (char) e->num;
                    c->dtmf[n + 1] = '\0';
                }
                pthread_mutex_lock(&lock);
                p = peer_locked(c->remote, 1);
                n = strlen(p->dtmf);
                if (n + 1 < sizeof p->dtmf) {
                    p->dtmf[n] = (char) e->num;
                    p->dtmf[n + 1] = '\0';
                }
                pthread_mutex_unlock(&lock);
            }
            break;
        case EV_HOLD:
        case EV_RESUME:
            /* sendHold / sendResume(sipId, callId, sdp); a resume is answered */
            if ((c = find_call(s, e->arg[0], e->arg[1])) != NULL) {
                c->held = e->type == EV_HOLD;
                free(c->local_sdp);
                c->local_sdp = dup_str(e->arg[2]);
                peer_note(c->remote, c->held ? "held" : "resuming", c->local_sdp);
                if (!c->held) schedule(s, EV_PEER_REANSWER, c->account, c->id, 100);
            }
            break;
        case EV_PROGRESS:
            if ((c = find_call(s, e->arg[0], e->arg[1])) != NULL) peer_note(c->remote, "ringing", NULL);
            break;
        case EV_REFER_FOR_ACCOUNT: {
            /* sendReferForAccount(sipId, pushCallId): the server sends the INVITE of the call
               that push announced, from the number that placed it */
            peer *p;
            char *number = NULL, *name = NULL, id[64];
            int video = 0;
            pthread_mutex_lock(&lock);
            for (p = peers; p; p = p->next)
                if (p->push_id && strcmp(p->push_id, e->arg[1]) == 0) break;
            if (p) {
                number = dup_str(p->number);
                name = dup_str(p->display_name);
                video = p->video;
                free(p->push_id);
                p->push_id = NULL;
                set_str(&p->state, "inviting");
            }
            snprintf(id, sizeof id, "%d-%s@127.0.0.1", ++call_counter, e->arg[1]);
            pthread_mutex_unlock(&lock);
            if (!number) {
                log_line("REFER for unknown call %s", e->arg[1]);
                break;
            }
            c = calloc(1, sizeof *c);
            c->account = dup_str(e->arg[0]);
            c->remote = number;
            c->id = dup_str(id);
            c->local_sdp = dup_str("");
            c->remote_sdp = remote_sdp(video, "offer");
            c->next = s->calls;
            s->calls = c;
            {
                jvalue args[5];
                const char *v[5];
                int i;
                v[0] = c->account; v[1] = c->id; v[2] = c->remote; v[3] = c->remote_sdp; v[4] = name;
                for (i = 0; i < 5; i++) args[i].l = (*env)->NewStringUTF(env, v[i]);
                log_line("-> onIncomingCall(%s, %s, %s)", c->account, c->id, c->remote);
                (*env)->CallVoidMethodA(env, s->listener, s->mid.onIncomingCall, args);
                check_exception(env, "onIncomingCall");
                for (i = 0; i < 5; i++) (*env)->DeleteLocalRef(env, args[i].l);
            }
            free(name);
            break;
        }
        case EV_TRANSFER_UNATTEND:
            /* transferUnattendCall(sipId, callId, remoteNumber, target): the server takes the
               remote party over to target and ends the app's leg */
            if ((c = find_call(s, e->arg[0], e->arg[1])) != NULL) {
                char *acc = dup_str(c->account), *id = dup_str(c->id);
                pthread_mutex_lock(&lock);
                set_str(&peer_locked(c->remote, 1)->transfer_to, e->arg[3]);
                pthread_mutex_unlock(&lock);
                peer_note(c->remote, "transferred", NULL);
                remove_call(s, c);
                call_strings(env, s, s->mid.onCallEnded, "onCallEnded", 2, acc, id);
                free(acc);
                free(id);
            }
            break;
        case EV_TRANSFER_ATTEND:
            break;
        case EV_STOP:
            do_stop(env, s, !e->num);
            break;
    }
}

/* ---------------------------------------------------------------- the worker */

static void *worker(void *arg) {
    session *s = arg;
    JNIEnv *env = NULL;
    int stopping = 0;

    if ((*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, NULL) != JNI_OK) {
        log_line("cannot attach the libre thread to the JVM");
        return NULL;
    }
    while (!stopping) {
        event *e;
        pthread_mutex_lock(&lock);
        for (;;) {
            long long now = now_ms();
            if (s->queue && s->queue->due_ms <= now) break;
            if (s->queue) {
                struct timespec until;
                long long wait_ms = s->queue->due_ms - now;
                clock_gettime(CLOCK_REALTIME, &until);
                until.tv_sec += wait_ms / 1000;
                until.tv_nsec += (wait_ms % 1000) * 1000000;
                if (until.tv_nsec >= 1000000000) {
                    until.tv_sec++;
                    until.tv_nsec -= 1000000000;
                }
                pthread_cond_timedwait(&wake, &lock, &until);
            } else {
                pthread_cond_wait(&wake, &lock);
            }
        }
        e = s->queue;
        s->queue = e->next;
        pthread_mutex_unlock(&lock);

        handle_event(env, s, e);
        stopping = e->type == EV_STOP;
        free_event(e);
    }

    /* nothing can reach this session any more: stop() took it out of `current` */
    pthread_mutex_lock(&lock);
    while (s->queue) {
        event *e = s->queue;
        s->queue = e->next;
        free_event(e);
    }
    pthread_mutex_unlock(&lock);
    (*env)->DeleteGlobalRef(env, s->listener);
    free(s->ip);
    free(s->transport);
    free(s);
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

static void cache_method_ids(JNIEnv *env, session *s) {
    jclass cls = (*env)->GetObjectClass(env, s->listener);
    const char *s3 = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V";
    const char *s2 = "(Ljava/lang/String;Ljava/lang/String;)V";
    s->mid.onLibreInitCompletion = (*env)->GetMethodID(env, cls, "onLibreInitCompletion", "(Z)V");
    s->mid.onLibreStopped = (*env)->GetMethodID(env, cls, "onLibreStopped", "()V");
    s->mid.onSessionEnd = (*env)->GetMethodID(env, cls, "onSessionEnd", "()V");
    s->mid.onRegistrationSuccess = (*env)->GetMethodID(env, cls, "onRegistrationSuccess", "(Ljava/lang/String;)V");
    s->mid.onRegistrationError = (*env)->GetMethodID(env, cls, "onRegistrationError", "(Ljava/lang/String;II)V");
    s->mid.onUpdateOutgoingCall = (*env)->GetMethodID(env, cls, "onUpdateOutgoingCall", s3);
    s->mid.onCallRinging = (*env)->GetMethodID(env, cls, "onCallRinging", s3);
    s->mid.onCallAnswer = (*env)->GetMethodID(env, cls, "onCallAnswer", s3);
    s->mid.onCallEnded = (*env)->GetMethodID(env, cls, "onCallEnded", s2);
    s->mid.onCallCancelled = (*env)->GetMethodID(env, cls, "onCallCancelled", s2);
    s->mid.onCallDeclineInternal = (*env)->GetMethodID(env, cls, "onCallDeclineInternal", s2);
    s->mid.onIncomingCall = (*env)->GetMethodID(env, cls, "onIncomingCall",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    s->mid.onCallReInvite = (*env)->GetMethodID(env, cls, "onCallReInvite",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZZ)Ljava/lang/String;");
    (*env)->DeleteLocalRef(env, cls);
}

/* ---------------------------------------------------------------- JNI entry points */

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void) reserved;
    jvm = vm;
    return JNI_VERSION_1_6;
}

/* start(listener, ip, port, transport) */
JNIEXPORT void JNICALL Java_org_bralelix_libre_LibreNative_start(JNIEnv *env, jclass cls, jobject listener,
                                                                  jstring ip, jint port, jstring transport) {
    session *s, *old;
    (void) cls;
    if (listener == NULL) return;
    if (jvm == NULL) (*env)->GetJavaVM(env, &jvm);

    s = calloc(1, sizeof *s);
    s->listener = (*env)->NewGlobalRef(env, listener);
    cache_method_ids(env, s);
    if ((*env)->ExceptionCheck(env)) {
        /* NoSuchMethodError stays pending for the caller */
        (*env)->DeleteGlobalRef(env, s->listener);
        free(s);
        return;
    }
    s->ip = java_str(env, ip);
    s->port = port;
    s->transport = java_str(env, transport);
    s->accepting = 1;
    log_line("start %s:%d %s, user agent \"%s\"", s->ip, port, s->transport, user_agent ? user_agent : "");

    pthread_mutex_lock(&lock);
    old = current;
    current = s;
    if (old) {
        /* started again without a stop: the old session ends quietly */
        event *quiet = new_event(EV_STOP, 0);
        quiet->num = 1;
        old->accepting = 0;
        enqueue_locked(old, quiet);
    }
    enqueue_locked(s, new_event(EV_INIT, 0));
    if (pthread_create(&s->thread, NULL, worker, s) == 0) {
        pthread_detach(s->thread);
    } else {
        current = NULL;
        log_line("cannot start the libre thread");
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_org_bralelix_libre_LibreNative_stop(JNIEnv *env, jclass cls) {
    (void) env; (void) cls;
    pthread_mutex_lock(&lock);
    if (current) {
        current->accepting = 0;
        enqueue_locked(current, new_event(EV_STOP, 0));
        current = NULL;
    }
    pthread_mutex_unlock(&lock);
}

/* register(sipId, login, password, ip, port, domain) */
JNIEXPORT void JNICALL Java_org_bralelix_libre_LibreNative_register(JNIEnv *env, jclass cls, jstring a0, jstring a1,
                                                                     jstring a2, jstring a3, jstring a4, jstring a5) {
    (void) cls;
    post_strings(env, EV_REGISTER, 6, a0, a1, a2, a3, a4, a5);
}

/* acceptCall(sipId, callId, sdp) */
JNIEXPORT void JNICALL Java_org_bralelix_libre_LibreNative_acceptCall(JNIEnv *env, jclass cls, jstring a0, jstring a1,
                                                                       jstring a2) {
    (void) cls;
    post_strings(env, EV_ACCEPT, 3, a0, a1, a2);
}

/* sendInvite(sipId, number, callId, sdp) */
JNIEXPORT void JNICALL Java_org_bralelix_libre_LibreNative_sendInvite(JNIEnv *env, jclass cls, jstring a0, jstring a1,
                                                                       jstring a2, jstring a3) {
    (void) cls;
    post_strings(env, EV_SEND_INVITE, 4, a0, a1, a2, a3);
}

/* declineCall(sipId, callId) */
JNIEXPORT void JNICALL Java_org_bralelix_libre_LibreNative_declineCall(JNIEnv *env, jclass cls, jstring a0, jstring a1) {
    (void) cls;
    post_strings(env, EV_DECLINE, 2, a0, a1);
}

/* progressCall(sipId, callId) */
JNIEXPORT void JNICALL Java_org_bralelix_libre_LibreNative_progressCall(JNIEnv *env, jclass cls, jstring a0, jstring a1) {
    (void) cls;
    post_strings(env, EV_PROGRESS, 2, a0, a1);
}

/* rejectIncomingCall(sipId, callId) */
JNIEXPORT void JNICALL Java_org_bralelix_libre_LibreNative_rejectIncomingCall(JNIEnv *env, jclass cls, jstring a0,
                                                                               jstring a1) {
    (void) cls;
    post_strings(env, EV_REJECT, 2, a0, a1);
}

JNIEXPORT void JNICALL Java_org_bralelix_libre_LibreNative_setUserAgent(JNIEnv *env, jclass cls, jstring ua) {
    char *copy = java_str(env, ua);
    (void) cls;
    pthread_mutex_lock(&lock);
    free(user_agent);
    user_agent = copy;
    pthread_mutex_unlock(&lock);
}

/* startLogging(logFilePath, enabled): the SIP log goes to that file while enabled */
JNIEXPORT void JNICALL Java_org_bralelix_libre_LibreNative_startLogging(JNIEnv *env, jclass cls, jstring path,
                                                                         jboolean enabled) {
    char *p = java_str(env, path);
    FILE *f = NULL;
    (void) cls;
    if (enabled && *p) f = fopen(p, "a");
    pthread_mutex_lock(&lock);
    if (log_file) fclose(log_file);
    log_file = f;
    pthread_mutex_unlock(&lock);
    free(p);
    log_line("logging started");
}

/* sendDtmf(sipId, callId, digit) */
JNIEXPORT void JNICALL Java_org_bralelix_libre_LibreNative_sendDtmf(JNIEnv *env, jclass cls, jstring a0, jstring a1,
                                                                     jchar digit) {
    event *e = new_event(EV_DTMF, 0);
    (void) cls;
    e->arg[0] = java_str(env, a0);
    e->arg[1] = java_str(env, a1);
    e->num = digit;
    post(e);
}

/* sendReferForAccount(sipId, pushCallId) */
JNIEXPORT void JNICALL Java_org_bralelix_libre_LibreNative_sendReferForAccount(JNIEnv *env, jclass cls, jstring a0,
                                                                                jstring a1) {
    (void) cls;
    post_strings(env, EV_REFER_FOR_ACCOUNT, 2, a0, a1);
}

/* transferUnattendCall(sipId, callId, remoteNumber, target) */
JNIEXPORT void JNICALL Java_org_bralelix_libre_LibreNative_transferUnattendCall(JNIEnv *env, jclass cls, jstring a0,
                                                                                 jstring a1, jstring a2, jstring a3) {
    (void) cls;
    post_strings(env, EV_TRANSFER_UNATTEND, 4, a0, a1, a2, a3);
}

/* transferAttendCall(sipId, callId, replaceCallId) */
JNIEXPORT void JNICALL Java_org_bralelix_libre_LibreNative_transferAttendCall(JNIEnv *env, jclass cls, jstring a0,
                                                                               jstring a1, jstring a2) {
    (void) cls;
    post_strings(env, EV_TRANSFER_ATTEND, 3, a0, a1, a2);
}

/* sendResume(sipId, callId, sdp) */
JNIEXPORT void JNICALL Java_org_bralelix_libre_LibreNative_sendResume(JNIEnv *env, jclass cls, jstring a0, jstring a1,
                                                                       jstring a2) {
    (void) cls;
    post_strings(env, EV_RESUME, 3, a0, a1, a2);
}

/* sendHold(sipId, callId, sdp) */
JNIEXPORT void JNICALL Java_org_bralelix_libre_LibreNative_sendHold(JNIEnv *env, jclass cls, jstring a0, jstring a1,
                                                                     jstring a2) {
    (void) cls;
    post_strings(env, EV_HOLD, 3, a0, a1, a2);
}

JNIEXPORT void JNICALL Java_org_bralelix_libre_LibreNative_clearRegister(JNIEnv *env, jclass cls, jstring a0) {
    (void) cls;
    post_strings(env, EV_CLEAR_REGISTER, 1, a0);
}

/* restart(ip) */
JNIEXPORT void JNICALL Java_org_bralelix_libre_LibreNative_restart(JNIEnv *env, jclass cls, jstring a0) {
    (void) cls;
    post_strings(env, EV_RESTART, 1, a0);
}

/* ---------------------------------------------------------------- the server's side: stubs.sip.SipServer */

/* Forgets every remote party and the registrar's scripted errors; outgoing calls are answered again. */
JNIEXPORT void JNICALL Java_stubs_sip_SipServer_reset(JNIEnv *env, jclass cls) {
    (void) env; (void) cls;
    pthread_mutex_lock(&lock);
    while (peers) {
        peer *p = peers;
        peers = p->next;
        free(p->number); free(p->push_id); free(p->display_name); free(p->state); free(p->transfer_to);
        free(p->last_sdp);
        free(p);
    }
    auto_answer = 1;
    failing_registrations = 0;
    pthread_mutex_unlock(&lock);
}

/* Whether a called party answers by itself 0.6 s after it starts ringing. */
JNIEXPORT void JNICALL Java_stubs_sip_SipServer_setAutoAnswer(JNIEnv *env, jclass cls, jboolean on) {
    (void) env; (void) cls;
    pthread_mutex_lock(&lock);
    auto_answer = on ? 1 : 0;
    pthread_mutex_unlock(&lock);
}

/* The next `count` REGISTERs are answered with sipCode. */
JNIEXPORT void JNICALL Java_stubs_sip_SipServer_failRegistrations(JNIEnv *env, jclass cls, jint count, jint sip_code) {
    (void) env; (void) cls;
    pthread_mutex_lock(&lock);
    failing_registrations = count;
    failing_code = sip_code;
    pthread_mutex_unlock(&lock);
}

/* `number` calls the app: the server pushes pushCallId and sends the INVITE on the app's REFER for it. */
JNIEXPORT void JNICALL Java_stubs_sip_SipServer_placeCall(JNIEnv *env, jclass cls, jstring push_id, jstring number,
                                                          jstring display_name, jboolean video) {
    char *id = java_str(env, push_id), *num = java_str(env, number), *name = java_str(env, display_name);
    peer *p;
    (void) cls;
    pthread_mutex_lock(&lock);
    p = peer_locked(num, 1);
    free(p->push_id); p->push_id = id;
    free(p->display_name); p->display_name = name;
    p->video = video ? 1 : 0;
    set_str(&p->state, "calling");
    pthread_mutex_unlock(&lock);
    free(num);
}

static void post_peer(JNIEnv *env, enum event_type type, jstring number) {
    event *e = new_event(type, 0);
    e->arg[0] = java_str(env, number);
    post(e);
}

/* The party `number` answers the app's ringing call. */
JNIEXPORT void JNICALL Java_stubs_sip_SipServer_answer(JNIEnv *env, jclass cls, jstring number) {
    (void) cls;
    post_peer(env, EV_PEER_ANSWER, number);
}

/* The party `number` hangs up: ends a talk, declines the app's call, or gives up its own call. */
JNIEXPORT void JNICALL Java_stubs_sip_SipServer_hangUp(JNIEnv *env, jclass cls, jstring number) {
    (void) cls;
    post_peer(env, EV_PEER_HANGUP, number);
}

static jstring peer_field(JNIEnv *env, jstring number, int field) {
    char *num = java_str(env, number);
    char *value;
    peer *p;
    pthread_mutex_lock(&lock);
    p = peer_locked(num, 0);
    value = dup_str(!p ? "" : field == 0 ? p->state : field == 1 ? p->dtmf : field == 2 ? p->transfer_to : p->last_sdp);
    pthread_mutex_unlock(&lock);
    free(num);
    {
        jstring result = (*env)->NewStringUTF(env, value);
        free(value);
        return result;
    }
}

/* What happened last to the call of `number`: calling, invited, ringing, answered, held, resuming,
   resumed (the resume answered), hung up, declined, gave up, rejected, ended, transferred */
JNIEXPORT jstring JNICALL Java_stubs_sip_SipServer_state(JNIEnv *env, jclass cls, jstring number) {
    (void) cls;
    return peer_field(env, number, 0);
}

/* The DTMF digits `number` has heard. */
JNIEXPORT jstring JNICALL Java_stubs_sip_SipServer_dtmf(JNIEnv *env, jclass cls, jstring number) {
    (void) cls;
    return peer_field(env, number, 1);
}

/* Where `number` was transferred to by the app. */
JNIEXPORT jstring JNICALL Java_stubs_sip_SipServer_transferredTo(JNIEnv *env, jclass cls, jstring number) {
    (void) cls;
    return peer_field(env, number, 2);
}

/* The app's last session description sent to `number` (offer, answer, hold or resume). */
JNIEXPORT jstring JNICALL Java_stubs_sip_SipServer_sdp(JNIEnv *env, jclass cls, jstring number) {
    (void) cls;
    return peer_field(env, number, 3);
}
