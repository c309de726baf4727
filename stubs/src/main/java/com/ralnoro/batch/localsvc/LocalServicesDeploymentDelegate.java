/* Stand-in for the platform local services: signs in to the metadata server and keeps the user context. */
package com.ralnoro.batch.localsvc;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.MetadataServerClient;
import com.ralnoro.services.security.ConnectionProfile;
import com.ralnoro.services.user.UserContextInterface;

public class LocalServicesDeploymentDelegate implements LocalServicesDeployment {
    private UserContextInterface userContext;

    /**
     * Signs in with the profile's credentials (checked by the metadata server) and keeps a user
     * context whose authentication server is that metadata server. applicationName is not used by
     * the stand-in.
     */
    public void deployPlatformServices(ConnectionProfile profile, String applicationName) throws ServiceException {
        MetadataServerClient server = new MetadataServerClient(profile.getHost(), profile.getPort(),
                profile.getUser(), profile.getPassword());
        server.getIdentityInfo();
        userContext = () -> server;
    }

    @Override
    public UserContextInterface getUserContext() {
        return userContext;
    }

    /** Drops the user context. */
    public void terminate() {
        userContext = null;
    }
}
