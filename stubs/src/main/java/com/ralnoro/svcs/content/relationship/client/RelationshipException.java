/* Stand-in for the platform relationship client: failure of a relationship service call. */
package com.ralnoro.svcs.content.relationship.client;

import com.ralnoro.svcs.content.framework.client.ContentException;

public class RelationshipException extends ContentException {
    private static final long serialVersionUID = 1L;

    public RelationshipException(String message) {
        super(message);
    }

    public RelationshipException(Throwable cause) {
        super(cause);
    }

    public RelationshipException(String message, Throwable cause) {
        super(message, cause);
    }
}
