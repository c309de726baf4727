/* Stand-in for the platform configuration client: reads settings groups from the platform server. */
package com.ralnoro.svcs.config.client;

import com.ralnoro.svcs.commons.Http;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Client of the configuration service. Failures are thrown unchecked.
 */
public class ConfigurationService implements ConfigurationServiceInterface {
    private final String baseUrl;

    public ConfigurationService(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    public Properties getSettings(String group) {
        String url = Http.url(baseUrl, "/config/settings", "group", group);
        try {
            Http.Reply reply = Http.send("GET", url, null, null);
            if (reply.status() == 404) {
                return null;
            }
            if (reply.status() != 200) {
                throw new IllegalStateException("Configuration service answered HTTP " + reply.status() + " for " + url);
            }
            Properties props = new Properties();
            props.load(new StringReader(reply.text()));
            return props;
        } catch (IOException e) {
            throw new UncheckedIOException("Configuration service call failed: " + url, e);
        }
    }
}
