/* Stand-in for the platform information services: a metadata search request. */
package com.ralnoro.services.information;

public interface FilterInterface {

    void setOMRTemplate(String template);

    void setExplicitSearchString(String language, String search);

    void setOMRFlags(int flags);

    void setType(String type);

    /** The search set by setExplicitSearchString, or null. */
    String getExplicitSearchString();
}
