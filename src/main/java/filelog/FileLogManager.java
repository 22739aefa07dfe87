/*
 * Keeps one logger per package name, created on the first getLogger call for that package and
 * reused after that, plus a single default logger for callers without a Context. Each Logger drops
 * lines below its LogConfig level. Lines that pass are formatted and appended as UTF-8 to the
 * logger's file, and the file is rolled into numbered backups first when the new line would push
 * it past the size limit. A logger with no file sends its lines to logcat instead. The default
 * logger's file can change from null to a real file while other threads are writing through it.
 */
package filelog;

import android.content.Context;
import android.os.Process;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import logcore.LogConfig;
import logcore.LogLevel;

/**
 * File log backend. Each package gets one Logger that appends lines to logs/<package>.log in the
 * app's files directory and rolls the file over at the configured size. The default logger has no
 * package of its own: it writes to logs/default.log once any package logger has supplied a
 * directory, and before that its lines go to logcat only.
 */
public class FileLogManager {
    /**
     * Tag for the logcat warning written when appending to a log file fails.
     */
    private static final String TAG = "FileLogManager";
    private static final String LOG_DIR = "logs";
    /**
     * Keyed by package name and guarded by the class lock, since both static accessors are
     * synchronized.
     */
    private static final Map<String, Logger> loggers = new HashMap<>();
    /**
     * Null until the first getDefaultLogger call, which also runs from getLogger.
     */
    private static Logger defaultLogger;

    private FileLogManager() {
    }

    public static synchronized Logger getLogger(Context context) {
        // A null context still yields a usable logger: the default one, which may still have no
        // file.
        if (context == null) {
            return getDefaultLogger();
        }
        String packageName = context.getPackageName();
        Logger logger = loggers.get(packageName);
        if (logger == null) {
            File dir = new File(context.getFilesDir(), LOG_DIR);
            // The one-argument LogConfig gives a 2 MiB limit and 2 backups, so files are name.log,
            // name.log.1 and name.log.2.
            logger = new Logger(new LogConfig(LogLevel.INFO), new File(dir, packageName + ".log"));
            loggers.put(packageName, logger);
            Logger fallback = getDefaultLogger();
            // Only the first package logger to be created sets this file, so later packages never
            // move the default log.
            if (fallback.file == null) {
                fallback.file = new File(dir, "default.log");
            }
        }
        return logger;
    }

    public static synchronized Logger getDefaultLogger() {
        if (defaultLogger == null) {
            defaultLogger = new Logger(new LogConfig(LogLevel.INFO), null);
        }
        return defaultLogger;
    }

    /**
     * Writes "time pid-tid level/tag: message" lines. Calls are synchronized per logger, so lines
     * from several threads never interleave.
     */
    public static class Logger {
        // The field keeps the short name "a": callers reach the config by reflection on it.
        private final LogConfig a;
        /**
         * Volatile because getLogger assigns it from another thread without holding this logger's
         * lock.
         */
        private volatile File file;
        /**
         * SimpleDateFormat is not thread-safe, so it is only used inside the synchronized write.
         */
        private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

        Logger(LogConfig config, File file) {
            this.a = config;
            this.file = file;
        }

        public LogConfig getConfig() {
            return this.a;
        }

        public File getFile() {
            return this.file;
        }

        public void verbose(String tag, String msg) {
            write(LogLevel.VERBOSE, tag, msg, null);
        }

        public void debug(String tag, String msg) {
            write(LogLevel.DEBUG, tag, msg, null);
        }

        public void debugWithThrowable(String tag, String msg, Throwable t) {
            write(LogLevel.DEBUG, tag, msg, t);
        }

        public void info(String tag, String msg) {
            write(LogLevel.INFO, tag, msg, null);
        }

        public void infoWithThrowable(String tag, String msg, Throwable t) {
            write(LogLevel.INFO, tag, msg, t);
        }

        public void warn(String tag, String msg) {
            write(LogLevel.WARN, tag, msg, null);
        }

        public void warnWithThrowable(String tag, String msg, Throwable t) {
            write(LogLevel.WARN, tag, msg, t);
        }

        public void error(String tag, String msg) {
            write(LogLevel.ERROR, tag, msg, null);
        }

        public void errorWithThrowable(String tag, String msg, Throwable t) {
            write(LogLevel.ERROR, tag, msg, t);
        }

        private synchronized void write(LogLevel level, String tag, String msg, Throwable t) {
            // Reads the volatile field once, so the null check and the append use the same file.
            File target = this.file;
            if (!this.a.isLoggable(level)) {
                return;
            }
            if (target == null) {
                Log.println(toPriority(level), tag, t == null ? msg : msg + '\n' + Log.getStackTraceString(t));
                return;
            }
            StringBuilder line = new StringBuilder();
            line.append(this.timeFormat.format(new Date())).append(' ')
                    .append(Process.myPid()).append('-').append(Process.myTid()).append(' ')
                    .append(level.getLabel()).append('/').append(tag).append(": ").append(msg).append('\n');
            if (t != null) {
                line.append(Log.getStackTraceString(t)).append('\n');
            }
            // Encoding comes before the size check, so the limit is compared in bytes, not
            // characters.
            byte[] bytes = line.toString().getBytes(StandardCharsets.UTF_8);
            try {
                File dir = target.getParentFile();
                // If the directory cannot be created, the line is dropped without any logcat
                // fallback.
                if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                    return;
                }
                // A missing file has length 0. For example, a 2,097,100-byte file plus a 200-byte
                // line gives 2,097,300 > 2,097,152, so the file rolls over and the line starts a
                // fresh file. A single line larger than the limit is still written.
                if (target.length() + bytes.length > this.a.getMaxFileSize()) {
                    rollOver(target);
                }
                // Opened in append mode for each line, so no stream stays open across a rollover.
                try (FileOutputStream out = new FileOutputStream(target, true)) {
                    out.write(bytes);
                }
            } catch (IOException e) {
                // The line is lost, and only this warning records it.
                Log.w(TAG, "write log file failed: " + target, e);
            }
        }

        /**
         * Maps levels to android.util.Log priorities for the logcat fallback; ERROR falls through
         * to the last return.
         */
        private static int toPriority(LogLevel level) {
            if (level == LogLevel.VERBOSE) {
                return Log.VERBOSE;
            }
            if (level == LogLevel.DEBUG) {
                return Log.DEBUG;
            }
            if (level == LogLevel.INFO) {
                return Log.INFO;
            }
            if (level == LogLevel.WARN) {
                return Log.WARN;
            }
            return Log.ERROR;
        }

        /**
         * Shifts name.log.1 to name.log.2 and so on, dropping the oldest, then moves the current
         * file to name.log.1.
         */
        private void rollOver(File target) {
            int backups = this.a.getBackupCount();
            // With no backups kept, the full file is simply deleted and the next append recreates
            // it.
            if (backups <= 0) {
                target.delete();
                return;
            }
            // Example with 2 backups: delete .2, rename .1 to .2, then the live file to .1.
            new File(target.getPath() + "." + backups).delete();
            // Counts down so that each rename goes into a slot that has just been emptied.
            for (int i = backups - 1; i >= 1; i--) {
                File from = new File(target.getPath() + "." + i);
                if (from.exists()) {
                    from.renameTo(new File(target.getPath() + "." + (i + 1)));
                }
            }
            target.renameTo(new File(target.getPath() + ".1"));
        }
    }
}
