/* Stand-in for the platform object type UI client: only present so the batch framework can provide it. */
package com.ralnoro.svcs.content.objecttype.client;

/**
 * The program only fetches this service and hands it on, so the stand-in has no operations.
 */
public class ObjectTypeUIService {

    public ObjectTypeUIService(String baseUrl) {
        // nothing to keep: no operation is called
    }
}
