/* Stand-in for the platform content framework client: a requested object does not exist. */
package com.ralnoro.svcs.content.framework.client;

public class ObjectNotFoundException extends ContentException {
    private static final long serialVersionUID = 1L;

    public ObjectNotFoundException(String message) {
        super(message);
    }
}
