/* Stand-in for the MIR SDK's checked exception (see README). */
package MITI;

/** Checked exception raised by the MIR SDK stand-in. */
public class MIRException extends Exception {

    public MIRException(String message) {
        super(message);
    }

    public MIRException(String message, Throwable cause) {
        super(message, cause);
    }
}
