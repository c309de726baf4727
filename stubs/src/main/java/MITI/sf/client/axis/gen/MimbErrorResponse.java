/* Stand-in for the bridge library's web-service value classes (see README): the driver's failure. */
package MITI.sf.client.axis.gen;

/** A failed bridge request: an error code and the log holding the ERROR message(s). */
public class MimbErrorResponse extends Exception {
    private static final long serialVersionUID = 1L;
    private final String errorCode;
    private final LogType log;

    public MimbErrorResponse(String errorCode, LogType log) {
        super(errorCode + (log.getMessage().length > 0 ? " " + log.getMessage(0).get_value() : ""));
        this.errorCode = errorCode;
        this.log = log;
    }

    public String getErrorCode() { return errorCode; }
    public LogType getLog() { return log; }
}
