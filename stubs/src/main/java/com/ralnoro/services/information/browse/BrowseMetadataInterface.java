/* Stand-in for the platform information services: one metadata object found by a search. */
package com.ralnoro.services.information.browse;

public interface BrowseMetadataInterface {

    String getNativeType();

    /** The value of the named attribute, or null. */
    Object get(String attributeName);
}
