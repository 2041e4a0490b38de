/*
 * Stand-in for the maker's native IM core librtuim (org.bralelix.rtu.im.core.CoreImpl and
 * EventsHandleImpl), because that library can't be had. It is a loopback IM peer without a
 * server: every call queues the events a server would answer with, and nativePoll hands them
 * to Java as a linked chain (see gaps/chat-im.md section 5).
 */
#ifndef RTUIM_H
#define RTUIM_H

#include <jni.h>
#include <stdint.h>
#include <pthread.h>

/* EventType codes (org.bralelix.rtu.im.core.EventType) */
enum {
    EV_MESSAGE = 1,
    EV_NEW_FILE = 2,
    EV_FILE_TRANSFER_FINISHED = 3,
    EV_FILE_CHUNK = 4,
    EV_NEXT_CHUNK = 5,
    EV_HISTORY_DOWNLOADED = 6,
    EV_ONLINE = 10,
    EV_OFFLINE = 11,
    EV_TYPING = 12,
    EV_CONTACT_STATUS = 13,
    EV_MESSAGE_SENT = 15,
    EV_TRANSACTION_COMPLETED = 16,
    EV_EVENT_DELETED = 18,
    EV_HISTORY_REQUESTED = 19,
    EV_MESSAGE_MARKED_AS_READ = 20,
    EV_HISTORY_BEGIN = 21,
    EV_FILE_SENT = 22
};

/* Contact.Type codes */
enum { CT_USER = 0, CT_CONFERENCE = 1, CT_SMS = 2 };

/* Event status of a message: 2 = read */
#define STATUS_READ 2

/* Largest piece of a file handed over in one FileChunk (as the Java uploader sends) */
#define CHUNK_SIZE (100 * 1024)

/* One event of the chain nativePoll returns. Pointers cross to Java as (jlong)(intptr_t). */
struct ev {
    struct ev *next;
    int type;
    int64_t event_id, tid, job_id, time_s, last_seen, marked_id, deleted_id;
    char *remote, *text, *file_name, *file_type;
    int remote_type, is_new, success, ev_status, status, file_size;
    uint8_t *chunk, *preview;
    int chunk_len, preview_len;
};

/* events.c */
struct ev *ev_new(int type);
void ev_free(struct ev *e);
char *dup_str(const char *s);
uint8_t *dup_bytes(const uint8_t *b, int n);

#endif
