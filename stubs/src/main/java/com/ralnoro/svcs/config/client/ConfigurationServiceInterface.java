/* Stand-in for the platform configuration client: access to groups of settings. */
package com.ralnoro.svcs.config.client;

import java.util.Properties;

public interface ConfigurationServiceInterface {

    /** The settings of the group, or null when the group is unknown. */
    Properties getSettings(String group);
}
