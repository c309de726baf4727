/* Stand-in for the platform information services: a metadata search request. */
package com.ralnoro.services.information;

/**
 * Only the explicit search string is used: the stand-in server returns every attribute, so the
 * template, flags and type are accepted and ignored.
 */
public class Filter implements FilterInterface {
    private String search;

    @Override
    public void setOMRTemplate(String template) {
        // ignored, see class comment
    }

    @Override
    public void setExplicitSearchString(String language, String search) {
        this.search = search;
    }

    @Override
    public void setOMRFlags(int flags) {
        // ignored, see class comment
    }

    @Override
    public void setType(String type) {
        // ignored, see class comment
    }

    @Override
    public String getExplicitSearchString() {
        return search;
    }
}
