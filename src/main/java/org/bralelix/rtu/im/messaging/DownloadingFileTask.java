/*
 * Writes a downloaded file to disk chunk by chunk, under a name built from the event id. The
 * output stream is opened on the first nextChunk, appended to by each later chunk, and closed by
 * complete(). restart() closes the stream, deletes the partial file and returns a new DownloadFile
 * command with the same event id, size and tag, so the download can start over.
 */
package org.bralelix.rtu.im.messaging;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class DownloadingFileTask {
    private final String mFilePath;
    private final int mSize;

    public DownloadingFileTask(long tag, String directory, long eventId, int size) {
        // Example: directory "media" and eventId 42 give "media/42.jpg".
        mFilePath = directory + "/" + eventId + ".jpg";
        mEventId = eventId;
        mSize = size;
        mOutputStream = null;
        mTag = tag;
        mDownloadBytes = 0;

        // make sure the target directory exists, not a directory at the file path
        File f = new File(mFilePath).getParentFile();
        // The result of mkdirs is ignored. If the folder still does not exist, opening the file in
        // nextChunk fails, and that error is printed and skipped.
        if (f != null && f.exists() == false) {
            f.mkdirs();
        }
    }

    private final long mEventId;
    private OutputStream mOutputStream;
    private int mDownloadBytes;

    private static final String TAG = "rtuim";

    private static final int BUFFER = 1024;

    public void nextChunk(byte[] bytes) {
        try {
            if (mOutputStream == null) {
                // Opening truncates any existing file, so a nextChunk call after complete() starts
                // the file again from empty.
                mOutputStream = new BufferedOutputStream(new FileOutputStream(mFilePath), BUFFER);
            }
            mOutputStream.write(bytes);
            // Counted only after a successful write; when a write fails, the error is printed and
            // the chunk is lost.
            mDownloadBytes += bytes.length;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void complete() {
        try {
            if (mOutputStream != null) {
                try {
                    mOutputStream.flush();
                } finally {
                    // Closed and cleared in finally, so the file is released even when flush
                    // fails.
                    mOutputStream.close();
                    mOutputStream = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Commands.DownloadFile restart() {
        complete();

        File file = new File(mFilePath);
        if (file.exists()) {
            try {
                file.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Commands.DownloadFile downloadFile = new Commands.DownloadFile(mEventId, mSize);
        downloadFile.setTag(mTag);
        return downloadFile;
    }

    private final long mTag;

    public long getTag() {
        return mTag;
    }

    public int getDownloadBytes() {
        return mDownloadBytes;
    }

    public String getPath() {
        return mFilePath;
    }

}
