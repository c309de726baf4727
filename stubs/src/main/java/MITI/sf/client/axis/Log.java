/* Stand-in for the bridge library's log receiver (see README): prints bridge log messages. */
package MITI.sf.client.axis;

import MITI.sf.client.axis.gen.LogType;
import MITI.sf.client.axis.gen.MessageType;

/** Receives the log messages a bridge reports while it runs; subclasses send them elsewhere. */
public class Log {

    public Log() {
    }

    /** Writes each message to standard output as "[LEVEL CODE] text", followed by any stack trace. */
    public void printMimbLog(LogType log) {
        if (log == null || log.getMessage() == null) {
            return;
        }
        for (MessageType m : log.getMessage()) {
            System.out.println("[" + m.getType().getValue() + " " + m.getCode() + "] " + m.get_value());
            if (m.getStackTrace() != null && !m.getStackTrace().isEmpty()) {
                System.out.println(m.getStackTrace());
            }
        }
    }
}
