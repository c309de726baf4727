/* Stand-in for the platform information services: the metadata server. */
package com.ralnoro.services.information;

import com.ralnoro.services.ServiceException;

public interface MetadataServerInterface extends ServerInterface {

    /** Asks the server who the connected user is. */
    IdentityInfo getIdentityInfo() throws ServiceException;
}
