/* Stand-in for the MIR SDK's profiler message catalog (see README). */
package MITI.messages.MIRProfiler;

import java.text.MessageFormat;

/** Profiler messages; each text is a {@link MessageFormat} pattern. */
public enum PRFLR {
    INPUT_FILE_NOT_FOUND("Input file not found: {0}");

    private final String pattern;

    PRFLR(String pattern) {
        this.pattern = pattern;
    }

    public String getMessage(Object... args) {
        return MessageFormat.format(pattern, args);
    }
}
