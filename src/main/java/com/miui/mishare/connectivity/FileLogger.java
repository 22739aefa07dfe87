/*
 * Writes timestamped lines to a log file on external storage and does all file work on one
 * background thread. open creates the log directory if needed and opens a file named after the
 * current time to the second. write adds a millisecond timestamp to each line and flushes it, and
 * close shuts the stream. All three methods only queue tasks on the same single-thread executor,
 * so their work runs in the order they were called, and the static stream, writer and date formats
 * are used only from inside those tasks.
 */
package com.miui.mishare.connectivity;

import android.icu.text.DateFormat;
import android.icu.text.SimpleDateFormat;
import android.os.Environment;

import app.util2.MiShareLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public abstract class FileLogger {
    private static OutputStream stream;
    private static PrintWriter writer;
    private static final File logDir = new File(
            Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/MIUI/debug_log/com.miui.mishare");
    /**
     * Dashes replace the colons of the line format, so each file name is one path segment and
     * names sort by the time they were opened.
     */
    private static final DateFormat fileNameFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
    private static final DateFormat lineFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * There is one worker thread, so queued open, write and close tasks never overlap and run in
     * the order they were submitted.
     */
    private static Executor executor = Executors.newSingleThreadExecutor();

    public static void close() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        MiShareLogger.debugWithThrowable("LogRecord", "", e);
                    }
                    // Clearing the field makes a second close do nothing.
                    stream = null;
                }
            }
        });
    }

    public static void open() {
        executor.execute(new Runnable() {
            @Override
            public void run() {

                // mkdirs is not checked here; if the directory can't be made, opening the stream
                // below throws and the error is logged.
                if (!logDir.exists()) {
                    logDir.mkdirs();
                }
                try {
                    File logFile = new File(
                            logDir,
                            fileNameFormat.format(Calendar.getInstance().getTime()) + ".log"
                    );
                    // Two opens within the same second build the same name, and FileOutputStream
                    // then truncates the earlier file.
                    stream = new FileOutputStream(logFile);
                    writer = new PrintWriter(stream);
                } catch (Exception e) {
                    MiShareLogger.debugWithThrowable("LogRecord", "", e);
                }
            }
        });
    }

    public static void write(final String line) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Lines written before any open has run, or after an open that failed, are dropped
                // without error.
                if (writer != null) {
                    try {
                        String text = lineFormat.format(Calendar.getInstance().getTime()) + "\t" + line;
                        writer.println(text);
                        // Flushing after every line keeps the file current without waiting for
                        // close.
                        writer.flush();
                    } catch (Exception e) {
                        MiShareLogger.debugWithThrowable("LogRecord", "", e);
                    }
                }
            }
        });
    }
}
