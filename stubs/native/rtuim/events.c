/*
 * Stand-in for the maker's native IM core librtuim, because that library can't be had:
 * the event nodes and the EventsHandleImpl getters. Getters may be called on any event type;
 * fields an event does not carry read as 0 / NULL (byte arrays as empty arrays).
 */
#include <stdlib.h>
#include <string.h>
#include "rtuim.h"

#define EV(p) ((struct ev *)(intptr_t)(p))

struct ev *ev_new(int type)
{
    struct ev *e = calloc(1, sizeof(struct ev));
    if (e)
        e->type = type;
    return e;
}

void ev_free(struct ev *e)
{
    if (!e)
        return;
    free(e->remote);
    free(e->text);
    free(e->file_name);
    free(e->file_type);
    free(e->chunk);
    free(e->preview);
    free(e);
}

char *dup_str(const char *s)
{
    return s ? strdup(s) : NULL;
}

uint8_t *dup_bytes(const uint8_t *b, int n)
{
    uint8_t *c;
    if (!b || n <= 0)
        return NULL;
    c = malloc((size_t)n);
    if (c)
        memcpy(c, b, (size_t)n);
    return c;
}

static jstring new_string(JNIEnv *env, const char *s)
{
    return s ? (*env)->NewStringUTF(env, s) : NULL;
}

static jbyteArray new_bytes(JNIEnv *env, const uint8_t *b, int n)
{
    jbyteArray a = (*env)->NewByteArray(env, n > 0 ? n : 0);
    if (a && n > 0 && b)
        (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *)b);
    return a;
}

/* A pure read of the link, so the chain can be walked more than once. */
JNIEXPORT jlong JNICALL Java_org_bralelix_rtu_im_core_EventsHandleImpl_nativeSetNextEvent(JNIEnv *env, jobject self, jlong p)
{
    return (jlong)(intptr_t)EV(p)->next;
}

/* Frees this node only, never the rest of the chain. */
JNIEXPORT void JNICALL Java_org_bralelix_rtu_im_core_EventsHandleImpl_nativeDeallocate(JNIEnv *env, jobject self, jlong p)
{
    ev_free(EV(p));
}

JNIEXPORT jlong JNICALL Java_org_bralelix_rtu_im_core_EventsHandleImpl_nativeGetEventId(JNIEnv *env, jobject self, jlong p)
{
    return EV(p)->event_id;
}

JNIEXPORT jint JNICALL Java_org_bralelix_rtu_im_core_EventsHandleImpl_nativeGetEventType(JNIEnv *env, jobject self, jlong p)
{
    return EV(p)->type;
}

JNIEXPORT jstring JNICALL Java_org_bralelix_rtu_im_core_EventsHandleImpl_nativeGetRemoteId(JNIEnv *env, jobject self, jlong p)
{
    return new_string(env, EV(p)->remote);
}

JNIEXPORT jint JNICALL Java_org_bralelix_rtu_im_core_EventsHandleImpl_nativeGetRemoteType(JNIEnv *env, jobject self, jlong p)
{
    return EV(p)->remote_type;
}

/* No conferences here. */
JNIEXPORT jstring JNICALL Java_org_bralelix_rtu_im_core_EventsHandleImpl_nativeGetConferenceId(JNIEnv *env, jobject self, jlong p)
{
    return NULL;
}

JNIEXPORT jlong JNICALL Java_org_bralelix_rtu_im_core_EventsHandleImpl_nativeGetEventTime(JNIEnv *env, jobject self, jlong p)
{
    return EV(p)->time_s;
}

JNIEXPORT jlong JNICALL Java_org_bralelix_rtu_im_core_EventsHandleImpl_nativeGetTransactionId(JNIEnv *env, jobject self, jlong p)
{
    return EV(p)->tid;
}

JNIEXPORT jint JNICALL Java_org_bralelix_rtu_im_core_EventsHandleImpl_nativeIsNew(JNIEnv *env, jobject self, jlong p)
{
    return EV(p)->is_new;
}

JNIEXPORT jstring JNICALL Java_org_bralelix_rtu_im_core_EventsHandleImpl_nativeGetMessageText(JNIEnv *env, jobject self, jlong p)
{
    return new_string(env, EV(p)->text);
}

JNIEXPORT jlong JNICALL Java_org_bralelix_rtu_im_core_EventsHandleImpl_nativeGetJobId(JNIEnv *env, jobject self, jlong p)
{
    return EV(p)->job_id;
}

JNIEXPORT jint JNICALL Java_org_bralelix_rtu_im_core_EventsHandleImpl_nativeIsSuccess(JNIEnv *env, jobject self, jlong p)
{
    return EV(p)->success;
}

JNIEXPORT jint JNICALL Java_org_bralelix_rtu_im_core_EventsHandleImpl_nativeGetEventStatus(JNIEnv *env, jobject self, jlong p)
{
    return EV(p)->ev_status;
}

JNIEXPORT jint JNICALL Java_org_bralelix_rtu_im_core_EventsHandleImpl_nativeGetStatus(JNIEnv *env, jobject self, jlong p)
{
    return EV(p)->status;
}

JNIEXPORT jlong JNICALL Java_org_bralelix_rtu_im_core_EventsHandleImpl_nativeGetLastSeen(JNIEnv *env, jobject self, jlong p)
{
    return EV(p)->last_seen;
}

JNIEXPORT jlong JNICALL Java_org_bralelix_rtu_im_core_EventsHandleImpl_nativeGetEventIdMarkedAsRead(JNIEnv *env, jobject self, jlong p)
{
    return EV(p)->marked_id;
}

JNIEXPORT jlong JNICALL Java_org_bralelix_rtu_im_core_EventsHandleImpl_nativeGetDeletedEventId(JNIEnv *env, jobject self, jlong p)
{
    return EV(p)->deleted_id;
}

JNIEXPORT jbyteArray JNICALL Java_org_bralelix_rtu_im_core_EventsHandleImpl_nativeGetFileChunk(JNIEnv *env, jobject self, jlong p)
{
    return new_bytes(env, EV(p)->chunk, EV(p)->chunk_len);
}

JNIEXPORT jint JNICALL Java_org_bralelix_rtu_im_core_EventsHandleImpl_nativeGetFileSize(JNIEnv *env, jobject self, jlong p)
{
    return EV(p)->file_size;
}

JNIEXPORT jstring JNICALL Java_org_bralelix_rtu_im_core_EventsHandleImpl_nativeGetFileName(JNIEnv *env, jobject self, jlong p)
{
    return new_string(env, EV(p)->file_name);
}

JNIEXPORT jbyteArray JNICALL Java_org_bralelix_rtu_im_core_EventsHandleImpl_nativeGetFilePreview(JNIEnv *env, jobject self, jlong p)
{
    return new_bytes(env, EV(p)->preview, EV(p)->preview_len);
}

JNIEXPORT jstring JNICALL Java_org_bralelix_rtu_im_core_EventsHandleImpl_nativeGetFileType(JNIEnv *env, jobject self, jlong p)
{
    return new_string(env, EV(p)->file_type);
}
