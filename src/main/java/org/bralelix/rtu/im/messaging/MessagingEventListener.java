package org.bralelix.rtu.im.messaging;

import java.util.Date;

import org.bralelix.rtu.im.core.Contact;

/**
 * Callbacks mirror the MessagingDbHelper writes. There, rawId selects a row by _id, and eventId,
 * messageId or id is stored as event_id.
 */
interface MessagingEventListener {
    void onOnline();
    void onOffline();
    void onHistoryDownloaded();
    void onTyping(Contact recipient);
    void onContactStatus(Contact recipient, boolean isOnline, Date time);
    void onMessageSent(long eventId, long transactionId, Contact recipient, int status,
                       String message, Date messageTime, boolean isIM);
    void onIncomingMessage(long id, Contact sender, int status, String message,
                           Date messageTime, boolean isIM);
    void onMessageMarkedAsRead(long eventId);
    void onMessageTryingToSend(long rawId, long transactionId);
    /**
     * The listener receives both transaction ids because a resend gives the row a new one in place
     * of the old.
     */
    void onMessageRetryingToSend(long rawId, long oldTransactionId, long newTransactionId);
    void onEventDeleted(long id);
    void onFileTryingToSend(long rawId, long currentJobId, byte[] preview);
    void onFileRetryingToSend(long rawId, long newJobId);
    /**
     * totalSent is cumulative, not the size of this chunk; the same holds for totalDownloaded in
     * fileChunk.
     */
    void nextChunk(long rawId, int totalSent, int size);
    void updateOutgoingFile(long rawId, long messageId);
    void fileSendingFinished(long rawId);
    void fileDownloadingFinished(long rawId, String fileName);
    void onFileTryingToDownload(long rawId, long currentJobId);
    void onFileRetryingToDownload(long rawId, long newJobId);
    void fileChunk(long rawId, int totalDownloaded);
    void historyFileSent(long messageId, Date time, Contact recipient,
                         int size, byte[] preview);
    void handleNewFile(long messageId, Date time, Contact sender,
                       int size, byte[] preview, boolean isNew);
}
