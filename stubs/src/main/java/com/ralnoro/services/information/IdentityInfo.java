/* Stand-in for the platform information services: identity of the connected user. */
package com.ralnoro.services.information;

import java.util.List;

public class IdentityInfo {
    private final List<String> userClass;

    IdentityInfo(List<String> userClass) {
        this.userClass = userClass;
    }

    /** The user classes, such as "Unrestricted". */
    public List<String> getUserClass() {
        return userClass;
    }
}
