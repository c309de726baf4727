/* Stand-in for the platform relationship client: a resource identified by an external id. */
package com.ralnoro.svcs.content.relationship.client;

/**
 * A resource whose id is an id from outside the content services.
 */
public class ExternalResource extends Resource {

    public ExternalResource(String label, long objectType, String externalId) {
        setLabel(label);
        setObjectType(objectType);
        setId(externalId);
    }

    public String getExternalId() {
        return getId();
    }
}
