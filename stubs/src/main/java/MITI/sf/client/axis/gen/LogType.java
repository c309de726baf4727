/* Stand-in for the bridge library's web-service value classes (see README): a bridge log. */
package MITI.sf.client.axis.gen;

/** A sequence of bridge log messages. */
public class LogType {
    private final MessageType[] message;

    public LogType(MessageType... message) { this.message = message; }
    public MessageType[] getMessage() { return message; }
    public MessageType getMessage(int i) { return message[i]; }
}
