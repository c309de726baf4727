/* Stand-in for the platform id mapping client: a resource identified by object type and external id. */
package com.ralnoro.svcs.content.relationship.client.idmapping;

public class ExternalIdentity {
    private final long objectType;
    private final String externalId;

    public ExternalIdentity(long objectType, String externalId) {
        this.objectType = objectType;
        this.externalId = externalId;
    }

    public long getObjectType() {
        return objectType;
    }

    public String getExternalId() {
        return externalId;
    }
}
