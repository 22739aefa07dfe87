package logcore;

/**
 * Settings of one file logger: the lowest level written, the size at which the file is rolled
 * over and how many rolled files are kept. The level can be changed at any time from any thread.
 */
public class LogConfig {
    public static final long DEFAULT_MAX_FILE_SIZE = 2L * 1024 * 1024;
    public static final int DEFAULT_BACKUP_COUNT = 2;

    private volatile LogLevel level;
    private final long maxFileSize;
    private final int backupCount;

    public LogConfig(LogLevel level) {
        this(level, DEFAULT_MAX_FILE_SIZE, DEFAULT_BACKUP_COUNT);
    }

    public LogConfig(LogLevel level, long maxFileSize, int backupCount) {
        this.level = level == null ? LogLevel.INFO : level;
        this.maxFileSize = maxFileSize;
        this.backupCount = backupCount;
    }

    public LogLevel getLevel() {
        return this.level;
    }

    public void setLevel(LogLevel level) {
        if (level != null) {
            this.level = level;
        }
    }

    public long getMaxFileSize() {
        return this.maxFileSize;
    }

    public int getBackupCount() {
        return this.backupCount;
    }

    public boolean isLoggable(LogLevel lineLevel) {
        return this.level.allows(lineLevel);
    }
}
