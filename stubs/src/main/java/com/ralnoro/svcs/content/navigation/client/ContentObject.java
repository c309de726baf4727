/* Stand-in for the platform navigation client: the content object behind a navigation node. */
package com.ralnoro.svcs.content.navigation.client;

public class ContentObject {
    private final String name;

    ContentObject(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
