/*
 * Wraps each request to the messaging core in a command object that can be queued, executed,
 * logged and retried. Command.execute counts the attempt and calls the subclass's internalExecute.
 * When the core returns a non-zero code, execute also records the send time and uses that code as
 * the transaction id. Each subclass reports its kind through type() and holds its call arguments
 * as fields. The tag set on a command is carried forward: SendFile hands it to a
 * FileTransferRequest, which stamps it on every NextChunk it creates, and DownloadFile hands it to
 * a DownloadingFileTask.
 */
package org.bralelix.rtu.im.messaging;

import android.util.Log;

import java.util.Date;

import org.bralelix.rtu.im.core.Contact;
import org.bralelix.rtu.im.core.Core;
import org.bralelix.rtu.im.messaging.tools.Image;

class Commands {

    /**
     * Returned by Login, Disconnect and LoadHistoryLight, whose core calls give no id, and by
     * NextChunk when the core returns a non-zero code. Because it is -1 rather than 0, execute
     * still treats it as a result: it records the send time and stores -1 as the transaction id.
     */
    public static final long NO_RESULT_CODE = -1;

    /**
     * The counters below belong to the instance, so running the same object again adds to its
     * attempt count instead of starting a new one.
     */
    static abstract class Command {

        /**
         * Incremented before the core call, so it counts an attempt even when internalExecute
         * returns 0 or throws.
         */
        private int mExecutedTimes;
        /**
         * Wall-clock milliseconds of the last execute that returned non-zero; 0 until then, or
         * after restart().
         */
        private long mSentTime;
        private long mTransactionId;

        /**
         * Runs the command once. A code of 0 means no result: the attempt is counted, but the send
         * time and transaction id keep their previous values. Example: a SendMessage whose core
         * call returns 57 stores the current time and 57. A NextChunk whose core call returns 0
         * leaves both unchanged.
         */
        public long execute(Core core) {

            ++mExecutedTimes;
            long rc = internalExecute(core);
            if (rc != 0) {
                mSentTime = System.currentTimeMillis();
                mTransactionId = rc;
            }

            return rc;
        }

        public long getSentTime() {
            return mSentTime;
        }

        public long getTransactionId() {
            return mTransactionId;
        }

        public int executedTimes() {
            return mExecutedTimes;
        }

        /**
         * True after the first execute attempt, whatever code it returned, so it does not show
         * that the core accepted the command.
         */
        public boolean sent() {
            return executedTimes() > 0;
        }

        /**
         * Clears only the send time; the attempt count and transaction id stay, so sent() remains
         * true.
         */
        public void restart() {
            mSentTime = 0;
        }

        /**
         * Returns this so the tag can be set in the same expression that builds the command.
         */
        public Command setTag(long tag) {
            mTag = tag;
            return this;
        }

        public long getTag() {
            return mTag;
        }

        /**
         * Returns the subclass's TYPE constant, one of 101 to 115.
         */
        abstract int type();
        /**
         * Performs the core call and returns its code; 0 is read by execute as no transaction id.
         */
        protected abstract long internalExecute(Core core);

        /**
         * Stays 0 until setTag is called.
         */
        private long mTag;
    }


    /**
     * Opens a session. The core call returns nothing, so execute stores NO_RESULT_CODE as the
     * transaction id.
     */
    public static class Login extends Command {

        public static final int TYPE = 101;
        public final String username;
        public final int terminalId;
        public final String password;
        public final long protoVersion;
        public final String serverAddress;
        public final int serverPort;

        public Login(String username, int terminalId, String password,
                     long protoVersion, String serverAddress, int serverPort) {

            this.username = username;
            this.terminalId = terminalId;
            this.password = password;
            this.protoVersion = protoVersion;
            this.serverAddress = serverAddress;
            this.serverPort = serverPort;
        }

        @Override
        protected long internalExecute(Core core) {
            core.login(username, terminalId, password, protoVersion, serverAddress, serverPort);
            return NO_RESULT_CODE;
        }

        /**
         * Prints a mask in place of the password, and leaves protoVersion out.
         */
        @Override
        public String toString() {
            return
                    "--> LOGIN {\n" +
                            "\tuserName: " + username + '\n' +
                            "\tterminal: " + terminalId + '\n' +
                            "\tpassword: ****\n" +
                            "\tserver:   " + serverAddress + '\n' +
                            "\tport:     " + serverPort + '\n' +
                            '}';
        }

        /**
         * Compares every field, including protoVersion, which toString does not print. A null
         * argument gives false. This object's string fields must be non-null, because equals is
         * called on them and a null one throws NullPointerException.
         */
        public boolean isEqualTo(Login lc) {
            if (lc == null)
                return false;
            if (!username.equals(lc.username))
                return false;
            if (terminalId != lc.terminalId)
                return false;
            if (password.equals(lc.password) == false)
                return false;
            if (protoVersion != lc.protoVersion)
                return false;
            if (serverAddress.equals(lc.serverAddress) == false)
                return false;
            if (serverPort != lc.serverPort)
                return false;
            return true;
        }

        @Override
        public int type() {
            return TYPE;
        }
    }


    /**
     * Ends the session; like Login, it reports NO_RESULT_CODE.
     */
    public static class Disconnect extends Command {

        public static final int TYPE = 102;

        @Override
        protected long internalExecute(Core core) {
            core.disconnect();
            return NO_RESULT_CODE;
        }

        @Override
        public String toString() {
            return "--> DISCONNECT {}";
        }

        @Override
        public int type() {
            return TYPE;
        }
    }


    /**
     * internalId only appears in toString; the core receives contact, text and previewSize.
     */
    public static class SendMessage extends Command {

        public static final int TYPE = 103;
        public final Contact contact;
        public final String text;
        public final long previewSize;
        public final long internalId;

        public SendMessage(long internalId, Contact contact, String text, long previewSize) {
            this.contact = contact;
            this.text = text;
            this.previewSize = previewSize;
            this.internalId = internalId;
        }

        @Override
        protected long internalExecute(Core core) {
            // A non-zero return from the core becomes this command's transaction id.
            return core.sendMessage(contact, text, previewSize);
        }

        @Override
        public String toString() {
            return
                    "--> SEND_MESSAGE {\n" +
                            "\tinternalId: " + internalId + '\n' +
                            "\tcontact:    " + contact + '\n' +
                            "\ttext:       " + text + '\n' +
                            "\tpreview:    " + previewSize + '\n' +
                            '}';
        }

        @Override
        public int type() {
            return TYPE;
        }
    }


    /**
     * The core's code for the read mark becomes the transaction id when it is non-zero.
     */
    public static class MarkAsRead extends Command {

        public static final int TYPE = 104;
        public final long eventId;
        public final Contact contact;

        public MarkAsRead(long eventId, Contact contact) {
            this.eventId = eventId;
            this.contact = contact;

        }

        @Override
        protected long internalExecute(Core core) {
            return core.markAsRead(eventId, contact);
        }

        @Override
        public String toString() {
            return
                    "--> MARK_AS_READ {\n" +
                            "\teventId: " + eventId + '\n' +
                            "\tcontact: " + contact + '\n' +
                            '}';
        }

        @Override
        public int type() {
            return TYPE;
        }
    }


    public static class RequestStatus extends Command {

        public static final int TYPE = 105;
        public final Contact contact;


        public RequestStatus(Contact contact) {
            this.contact = contact;

        }

        @Override
        protected long internalExecute(Core core) {
            return core.requestStatus(contact);
        }

        @Override
        public String toString() {
            return
                    "--> REQUEST_STATUS {\n" +
                            "\tcontact: " + contact + '\n' +
                            '}';
        }

        @Override
        public int type() {
            return TYPE;
        }
    }


    public static class SendLocation extends Command {

        public static final int TYPE = 106;
        public final Contact contact;
        public final double latitude;
        public final double longitude;


        public SendLocation(Contact contact, double latitude, double longitude) {
            this.contact = contact;
            this.latitude = latitude;
            this.longitude = longitude;

        }

        @Override
        protected long internalExecute(Core core) {
            return core.sendLocation(contact, latitude, longitude);
        }

        @Override
        public String toString() {
            return
                    "--> SEND_LOCATION {\n" +
                            "\tcontact: " + contact + '\n' +
                            "\tlat:     " + latitude + '\n' +
                            "\tlong:    " + longitude + '\n' +
                            '}';
        }

        @Override
        public int type() {
            return TYPE;
        }
    }


    public static class SendTyping extends Command {

        public static final int TYPE = 107;
        public final Contact contact;


        public SendTyping(Contact contact) {
            this.contact = contact;

        }

        @Override
        protected long internalExecute(Core core) {
            return core.sendTyping(contact);
        }

        @Override
        public String toString() {
            return
                    "--> SEND_TYPING {\n" +
                            "\tcontact: " + contact + '\n' +
                            '}';
        }

        @Override
        public int type() {
            return TYPE;
        }
    }


    /**
     * event holds an event id, which is passed unchanged to the core and printed as eventId.
     */
    public static class DeleteEvent extends Command {

        public static final int TYPE = 108;
        public final long event;


        public DeleteEvent(long event) {
            this.event = event;

        }

        @Override
        protected long internalExecute(Core core) {
            return core.deleteEvent(event);
        }

        @Override
        public String toString() {
            return
                    "--> DELETE_EVENT {\n" +
                            "\teventId: " + event + '\n' +
                            '}';
        }

        @Override
        public int type() {
            return TYPE;
        }
    }


    public static class DeleteContactHistory extends Command {

        public static final int TYPE = 109;
        public final Contact contact;


        public DeleteContactHistory(Contact contact) {
            this.contact = contact;

        }

        @Override
        protected long internalExecute(Core core) {
            return core.deleteContactHistory(contact);
        }

        @Override
        public String toString() {
            return
                    "--> DELETE_CONTACT_HISTORY {\n" +
                            "\tcontact: " + contact + '\n' +
                            '}';
        }

        @Override
        public int type() {
            return TYPE;
        }
    }


    public static class LoadHistoryByContact extends Command {

        public static final int TYPE = 110;
        public final Contact contact;
        public final Date beginDate;
        public final Date endDate;

        public LoadHistoryByContact(Contact contact, Date beginDate, Date endDate) {
            this.contact = contact;
            this.beginDate = beginDate;
            this.endDate = endDate;
        }

        @Override
        protected long internalExecute(Core core) {
            return core.loadHistory(contact, beginDate, endDate);
        }

        /**
         * getTime() prints the dates as epoch milliseconds. Both dates must be non-null here, or
         * this throws NullPointerException.
         */
        @Override
        public String toString() {
            return
                    "--> LOAD_HISTORY_BY_CONTACT {\n" +
                            "\tcontact: " + contact + '\n' +
                            "\tstart:   " + beginDate.getTime() + '\n' +
                            "\tend:     " + endDate.getTime() + '\n' +
                            '}';
        }

        @Override
        public int type() {
            return TYPE;
        }
    }


    /**
     * Loads the same kind of date range as LoadHistoryByContact, but for no particular contact,
     * using the core's two-argument loadHistory.
     */
    public static class LoadHistoryByDialog extends Command {

        public static final int TYPE = 111;
        public final Date beginDate;
        public final Date endDate;

        public LoadHistoryByDialog(Date beginDate, Date endDate) {
            this.beginDate = beginDate;
            this.endDate = endDate;

        }

        @Override
        protected long internalExecute(Core core) {
            return core.loadHistory(beginDate, endDate);
        }

        @Override
        public String toString() {
            return
                    "--> LOAD_HISTORY_BY_DIALOG {\n" +
                            "\tstart: " + beginDate.getTime() + '\n' +
                            "\tend:   " + endDate.getTime() + '\n' +
                            '}';
        }

        @Override
        public int type() {
            return TYPE;
        }
    }


    /**
     * Unlike the other contact commands, the contact here is private and read through contact().
     * The core call returns nothing, so NO_RESULT_CODE is reported.
     */
    public static class LoadHistoryLight extends Command {

        public static final int TYPE = 112;
        private final Contact contact;

        public LoadHistoryLight(Contact contact) {
            this.contact = contact;
        }

        @Override
        protected long internalExecute(Core core) {
            core.loadHistoryLight(contact);
            return NO_RESULT_CODE;
        }

        @Override
        public String toString() {
            return
                    "--> LOAD_HISTORY_LIGHT {\n" +
                            "\tcontact: " + contact + '\n' +
                            '}';
        }

        public Contact contact() {
            return contact;
        }

        @Override
        int type() {
            return TYPE;
        }
    }


    /**
     * First step of an upload. It announces the file to the core, then makeRequest() creates the
     * FileTransferRequest that produces NextChunk commands for the same job.
     */
    public static class SendFile extends Command {

        public static final int TYPE = 113;
        private final Contact contact;
        /**
         * Set only by internalExecute, so it stays 0 until the command has run.
         */
        private long jobId;
        private final Image mImage;

        /**
         * Prepares the image when the command is built, so its size and preview bytes are ready
         * for execute and toString.
         */
        public SendFile(Contact contact, String filePath) {
            this.contact = contact;
            mImage = new Image(filePath);
            mImage.prepare();
        }

        @Override
        protected long internalExecute(Core core) {
            Log.d("imdbg", "SendFile:internalExecute for: " + contact);
            // The three strings passed here are fixed, the last one declaring image/jpeg for every
            // upload.
            jobId = core.beginSendFile(contact, mImage.getSize(),
                    mImage.getPreviewBytes(),
                    "incoming file!",
                    "File description",
                    "image/jpeg");
            return jobId;
        }

        /**
         * Call this after execute: the request takes jobId as stored, which is 0 before the core
         * call. The command's tag is passed along with it.
         */
        public FileTransferRequest makeRequest() {
            return new FileTransferRequest(contact, mImage, jobId, getTag());
        }

        public long getJobId() {
            return jobId;
        }

        public byte[] getPreview() {
            return mImage.getPreviewBytes();
        }

        @Override
        public String toString() {
            return
            "--> SendFile {\n" +
                    "\ttag: " + getTag() +  '\n' +
                    "\tcontact: " + contact + '\n' +
                    "\tsize: " + mImage.getSize() + '\n' +
                    '}';
        }

        @Override
        int type() {
            return TYPE;
        }
    }


    /**
     * Sends one slice of an upload. bytes must be non-null, because its length is read both in
     * execute and in toString.
     */
    public static class NextChunk extends Command {

        public static final int TYPE = 114;
        private final long jobId;
        private final byte[] bytes;

        public NextChunk(long jobId, byte[] bytes) {
            this.jobId = jobId;
            this.bytes = bytes;
        }

        @Override
        protected long internalExecute(Core core) {
            // A 0 from the core is passed through, and execute reads it as no result. Any other
            // code becomes NO_RESULT_CODE, so the core's own value never becomes the transaction
            // id. Example: the core returns 3, and execute stores -1.
            long rc = core.sendNextChunk(jobId, bytes, bytes.length);
            if (rc == 0)
                return 0;
            return NO_RESULT_CODE;
        }

        @Override
        public String toString() {
            return
                    "--> NextChunk {\n" +
                            "\tjobId: " + jobId + '\n' +
                            "\tlength: " + bytes.length + '\n' +
                            '}';
        }

        @Override
        int type() {
            return TYPE;
        }
    }


    /**
     * First step of a download; makeRequest builds the DownloadingFileTask that writes the
     * received chunks to disk.
     */
    public static class DownloadFile extends Command {

        public static final int TYPE = 115;
        private final long eventId;
        private final int size;
        private long mJobId;

        public DownloadFile(long eventId, int size) {
            this.eventId = eventId;
            this.size = size;
        }

        @Override
        protected long internalExecute(Core core) {
            // Stored so that getJobId can report it after execute; it is 0 until then.
            mJobId = core.beginDownloadFile(eventId, size);
            return mJobId;
        }

        @Override
        public String toString() {
            return
            "--> DownloadFile {\n" +
                    "\teventId: " + eventId + '\n' +
                    "\tsize: " + size + '\n' +
                    '}';
        }

        @Override
        int type() {
            return TYPE;
        }

        public long getJobId() {
            return mJobId;
        }

        /**
         * The task receives the tag, event id and size, but not mJobId; mediaDir is the folder
         * where the file is saved.
         */
        public DownloadingFileTask makeRequest(String mediaDir) {
            return new DownloadingFileTask(getTag(), mediaDir, eventId, size);
        }
    }
}
