/* Stand-in for the platform user services: the signed-in user's context. */
package com.ralnoro.services.user;

import com.ralnoro.services.information.ServerInterface;

public interface UserContextInterface {

    /** The server that authenticated the user. */
    ServerInterface getAuthServer();
}
