/* Stand-in for the bridge library's web-service value classes (see README): one log message. */
package MITI.sf.client.axis.gen;

/** One bridge log message: level, code (e.g. MIMB_I0001), text and optional stack trace. */
public class MessageType {
    private final MessageLevel type;
    private final String code;
    private final String value;
    private final String stackTrace;

    public MessageType(MessageLevel type, String code, String value, String stackTrace) {
        this.type = type;
        this.code = code;
        this.value = value;
        this.stackTrace = stackTrace;
    }

    public MessageLevel getType() { return type; }
    public String getCode() { return code; }
    /** The message text. */
    public String get_value() { return value; }
    /** The stack trace of the failure behind the message, or null. */
    public String getStackTrace() { return stackTrace; }
}
