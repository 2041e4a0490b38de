/*
 * Buffers log lines in a static queue and writes them to a file on one background thread, rotating
 * the file when it grows large. The info, warning and error methods format a line with
 * buildLogString and queue it, with any stack trace as a separate entry, but only while
 * startLogger has enabled this instance. WritingTask drains the queue into the static LogWriter
 * and flushes, then pauses 250 ms. setLogFile chooses the target file; until it is called the
 * writer has no file and drained lines are discarded. Queue, writer and thread are static and
 * shared by all instances, while the enabled flag belongs to each instance.
 */
package ru.bralelix.rtuclient.common;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.io.FileUtils;

public class Logger implements LoggerInterface {
    private boolean mIsLogfileEnabled = false;

    /**
     * Unbounded. Entries left when the thread stops stay queued until a later thread drains them.
     */
    private static final ConcurrentLinkedQueue<String> QUEUE = new ConcurrentLinkedQueue<String>();
    private static final LogWriter WRITER = new LogWriter(null);
    private static Thread THREAD;

    private static final String DEFAULT_TAG = "RTU_LOG";

    private static class LogWriter extends Writer {
        /**
         * Base name without the .txt extension. The live file is this name plus .txt, and the
         * rotated copy is this name plus _old.txt.
         */
        private volatile String mFilename;
        /**
         * Counts characters written since the file was opened or rotated, not the file's real
         * size, because the file is opened in append mode and the count starts again at zero.
         */
        private volatile int mWrittenChars = 0;

        private volatile FileWriter mWrapped;

        public LogWriter(String filename){
            mFilename = filename;
            if (filename != null) {
                try {
                    // Opened in append mode. On failure the name is cleared and writes become
                    // no-ops.
                    mWrapped = new FileWriter(filename + ".txt", true);

                } catch (IOException ex) {
                    mFilename = null;
                }
            }
        }

        /**
         * Opens the new file before flushing and closing the old writer, ignoring errors from the
         * old one. A null name or a failed open leaves no file, so writes are dropped. A trailing
         * .txt is stripped, so "app.txt" and "app" both write to app.txt.
         */
        public synchronized void switchWriter(String filename) {
            FileWriter old = mWrapped;

            mFilename = filename;
            if (filename != null) {
                if (filename.endsWith(".txt") && filename.length() > 4) {
                    mFilename = filename.substring(0, filename.length() - 4);
                }

                try {
                    mWrapped = new FileWriter(mFilename + ".txt", true);

                } catch (IOException ex) {
                    mFilename = null;
                    mWrapped = null;
                    Log.e(DEFAULT_TAG, "Can't switch log writer", ex);
                }
            } else {
                mWrapped = null;
            }
            mWrittenChars = 0;

            if (old != null) {
                try {
                    old.flush();
                } catch (IOException ex) {
                }

                try {
                    old.close();
                } catch (IOException ex) {
                }
            }
        }

        @Override
        public void close() throws IOException {
            if (mWrapped != null) {
                mWrapped.close();
            }
        }

        @Override
        public synchronized void flush() throws IOException {
            if (mWrapped != null) {
                mWrapped.flush();
            }
        }

        @Override
        public synchronized void write(char[] cbuf, int off, int len)
                throws IOException {
            if (mWrapped != null) {
                mWrapped.write(cbuf, off, len);
                mWrittenChars += len;
                // Checked after each write, so the file ends with the entry that crossed the
                // limit.
                rotateLogs();
            }
        }

        @Override
        public synchronized void write(String str, int off, int len)
                throws IOException {
            if (mWrapped != null) {
                mWrapped.write(str, off, len);
                mWrittenChars += len;
                rotateLogs();
            }
        }

        private void rotateLogs() {
            // 1024 * 1024 * 10 is 10485760 characters.
            if (mWrittenChars > 1024 * 1024 * 10) {
                mWrittenChars = 0;

                if (mWrapped != null && mFilename != null) {
                    // Any earlier rotated copy is deleted so the copy below replaces it, which
                    // means only one old file is kept.
                    File oldfile = new File(mFilename + "_old.txt");
                    oldfile.delete();
                    try {
                        File currentLog = new File(mFilename + ".txt");

                        mWrapped.flush();
                        FileUtils.copyFile(currentLog, oldfile);
                        currentLog.delete();
                        // Reopens the same base name, which now creates an empty file and resets
                        // the counter. This call runs inside the write's lock, which Java allows
                        // because monitors are reentrant.
                        switchWriter(mFilename);
                    } catch (IOException ex) {
                        Log.e(DEFAULT_TAG, "Can't rotate logs", ex);
                    }
                }
            }
        }
    }

    /**
     * Loops until interrupted: it drains every queued entry, flushes, then sleeps 250 ms. An
     * interrupt seen at the loop head or during the sleep ends the thread at the top of its next
     * pass, without draining again.
     */
    private static class WritingTask implements Runnable {
        @Override
        public void run() {
            boolean flag = false;
            while (true) {
                // Thread.interrupted clears the status, so the result is kept in flag.
                flag |= Thread.interrupted();
                if (flag) {
                    break;
                }

                String s = null;
                while ((s = QUEUE.poll()) != null) {
                    try {
                        WRITER.write(s);
                    } catch (IOException ex) {
                        Log.e(DEFAULT_TAG, "Can't write log", ex);
                    }
                }
                try {
                    WRITER.flush();
                } catch (IOException ex) {
                    Log.e(DEFAULT_TAG, "Can't flush log", ex);
                }

                if (s == null && !flag) {
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException ex) {
                        flag = true;
                    }
                }
            }
        }
    }

    /**
     * Starts a fresh writer thread only when this instance was not already enabled, and interrupts
     * any thread left from an earlier start. The thread field is static, so one thread serves all
     * instances.
     */
    public synchronized void startLogger() {
        if (!mIsLogfileEnabled) {
            mIsLogfileEnabled = true;

            if (THREAD != null) {
                THREAD.interrupt();
            }

            THREAD = new Thread(new WritingTask());
            THREAD.start();
        }
    }

    /**
     * The thread stops after its current pass, and entries still queued are not written.
     */
    public synchronized void stopLogger() {
        if (mIsLogfileEnabled) {
            mIsLogfileEnabled = false;
            if (THREAD != null) {
                THREAD.interrupt();
            }
            THREAD = null;
        }
    }

    /**
     * Takes effect at once for the shared writer, whether or not the thread is running.
     */
    public void setLogFile(String filename) {
        WRITER.switchWriter(filename);
    }

    @Override
    public void d(String message) {
        d(DEFAULT_TAG, message, null);
    }

    @Override
    public void d(String message, Exception ex) {
        d(DEFAULT_TAG, message, ex);
    }

    @Override
    public void d(String tag, String message) {
        d(tag, message, null);
    }

    @Override
    public void d(String tag, String message, Exception ex) {
    }

    @Override
    public void i(String message) {
        i(DEFAULT_TAG, message, null);
    }

    @Override
    public void i(String message, Exception ex) {
        i(DEFAULT_TAG, message, ex);
    }

    @Override
    public void i(String tag, String message) {
        i(tag, message, null);
    }

    /**
     * Queues nothing unless this instance has called startLogger. When an exception is given, its
     * stack trace follows as its own queue entry, and errors while printing it are ignored.
     */
    @Override
    public void i(String tag, String message, Exception ex) {
        if (mIsLogfileEnabled) {
            QUEUE.offer(buildLogString("[i] ", tag, message));
            if (ex != null) {
                StringWriter w = new StringWriter();
                PrintWriter pw = new PrintWriter(w);
                try {
                    ex.printStackTrace(pw);
                    QUEUE.offer(w.toString());
                } catch (Exception _ex) {
                } finally {
                    try {
                        pw.close();
                    } catch (Exception _ex) {
                    }
                }
            }
        }
    }

    @Override
    public void w(String message) {
        w(DEFAULT_TAG, message, null);
    }

    @Override
    public void w(String message, Exception ex) {
        w(DEFAULT_TAG, message, ex);
    }

    @Override
    public void w(String tag, String message) {
        w(tag, message, null);
    }

    /**
     * Works like i, with the [w] prefix.
     */
    @Override
    public void w(String tag, String message, Exception ex) {
        if (mIsLogfileEnabled) {
            QUEUE.offer(buildLogString("[w] ", tag, message));
            if (ex != null) {
                StringWriter w = new StringWriter();
                PrintWriter pw = new PrintWriter(w);
                try {
                    ex.printStackTrace(pw);
                    QUEUE.offer(w.toString());
                } catch (Exception _ex) {
                } finally {
                    try {
                        pw.close();
                    } catch (Exception _ex) {
                    }
                }
            }
        }
    }

    @Override
    public void e(String message) {
        e(DEFAULT_TAG, message, null);
    }

    @Override
    public void e(String message, Exception ex) {
        e(DEFAULT_TAG, message, ex);
    }

    @Override
    public void e(String tag, String message) {
        e(tag, message, null);
    }

    /**
     * Works like i, with the [e] prefix.
     */
    @Override
    public void e(String tag, String message, Exception ex) {
        if (mIsLogfileEnabled) {
            QUEUE.offer(buildLogString("[e] ", tag, message));
            if (ex != null) {
                StringWriter w = new StringWriter();
                PrintWriter pw = new PrintWriter(w);
                try {
                    ex.printStackTrace(pw);
                    QUEUE.offer(w.toString());
                } catch (Exception _ex) {
                } finally {
                    try {
                        pw.close();
                    } catch (Exception _ex) {
                    }
                }
            }
        }
    }

    /**
     * Joins the level, the Date text, the millisecond timestamp in parentheses, the fixed RTU_LOG
     * tag, the caller's tag and the message, ending with a newline. For example, level "[e] ", tag
     * "net" and message "timeout" give "[e] <date> (<millis>) RTU_LOG net timeout\n".
     */
    public static String buildLogString(final String level, final String tag, final String message) {
        StringBuffer sb = new StringBuffer();
        long timestamp = System.currentTimeMillis();

        sb.append(level).append(new Date(timestamp).toString());
        sb.append(" (").append(timestamp).append(") ");
        sb.append(DEFAULT_TAG).append(" ").append(tag).append(" ").append(message).append("\n");

        return sb.toString();
    }

}
