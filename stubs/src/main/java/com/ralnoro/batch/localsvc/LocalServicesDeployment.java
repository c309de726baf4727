/* Stand-in for the platform local services: services deployed for one signed-in user. */
package com.ralnoro.batch.localsvc;

import com.ralnoro.services.user.UserContextInterface;

public interface LocalServicesDeployment {

    /** The context of the signed-in user, or null before deployment and after termination. */
    UserContextInterface getUserContext();
}
