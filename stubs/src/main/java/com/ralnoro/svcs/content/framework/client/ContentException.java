/* Stand-in for the platform content framework client: base checked exception of the content services. */
package com.ralnoro.svcs.content.framework.client;

public class ContentException extends Exception {
    private static final long serialVersionUID = 1L;

    public ContentException(String message) {
        super(message);
    }

    public ContentException(String message, Throwable cause) {
        super(message, cause);
    }

    public ContentException(Throwable cause) {
        super(cause);
    }
}
