/*
 * Feeds an image to an upload job in chunks of at most 100 KiB, turning each read into a NextChunk
 * command that carries the SendFile's tag. Callers pull chunks with nextChunk() until it returns
 * null, then call complete() to close the stream and recycle the image. restart() builds a new
 * SendFile for the same file and tag.
 */
package org.bralelix.rtu.im.messaging;

import java.io.IOException;
import java.io.InputStream;

import org.bralelix.rtu.im.core.Contact;
import org.bralelix.rtu.im.messaging.tools.Image;

class FileTransferRequest {

    private static final int CHUNK_SIZE = 1024 * 100;

    private final Image mImage;
    private final long mJobId;
    private final byte[] mBuffer;
    private InputStream mInputStream;
    private int mSentBytes;

    public FileTransferRequest(Contact contact, Image image, long jobId, long tag) {
        mImage = image;
        mJobId = jobId;
        mBuffer = new byte[CHUNK_SIZE];
        mInputStream = mImage.makeInputStream();
        mSentBytes = 0;
        mTag = tag;
        mContact = contact;
    }

    private final Contact mContact;
    private final long mTag;

    public Commands.NextChunk nextChunk() {

        // Returns null once complete() has cleared the stream, the same as at end of file or on a
        // read error.
        if (mInputStream == null)
            return null;

        try {
            final int read = mInputStream.read(mBuffer);
            if (read != -1) {

                // Copies the bytes read into a new array, because mBuffer is reused by the next
                // read. Example: for a 250000-byte image, if each read fills the buffer, the
                // chunks are 102400, 102400 and 45200 bytes, then null.
                final byte[] b = new byte[read];
                for (int i = 0; i < read; i++)
                    b[i] = mBuffer[i];

                mSentBytes += read;

                final Commands.NextChunk nextChunk = new Commands.NextChunk(mJobId, b);
                nextChunk.setTag(getTag());

                return nextChunk;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public long jobId() {
        return mJobId;
    }

    public void complete() {
        if (mInputStream != null) {
            try {
                mInputStream.close();
                mInputStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        mImage.recycle();
    }

    public Commands.SendFile restart() {
        // Reads the file name before complete() recycles the image.
        Commands.SendFile sendFile = new Commands.SendFile(mContact, mImage.fileName());
        sendFile.setTag(mTag);
        complete();
        return sendFile;
    }

    public int getSentBytes() {
        return mSentBytes;
    }

    public int getAllBytes() {
        return mImage.getSize();
    }

    public long getTag() {
        return mTag;
    }
}
