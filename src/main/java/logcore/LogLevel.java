package logcore;

/**
 * Log levels in increasing severity. A logger writes a line only when the line's level is at least
 * the level set in its LogConfig.
 */
public enum LogLevel {
    VERBOSE('V'),
    DEBUG('D'),
    INFO('I'),
    WARN('W'),
    ERROR('E');

    private final char label;

    LogLevel(char label) {
        this.label = label;
    }

    public char getLabel() {
        return this.label;
    }

    public boolean allows(LogLevel lineLevel) {
        return lineLevel.ordinal() >= ordinal();
    }
}
