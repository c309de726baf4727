/* Stand-in for the platform security library: where and as whom to connect to the metadata server. */
package com.ralnoro.services.security;

public class ConnectionProfile {
    private final String host;
    private final String port;
    private final String user;
    private final String password;

    private ConnectionProfile(String host, String port, String user, String password) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
    }

    public static ConnectionProfile newProfile(String host, String port, String user, String password) {
        return new ConnectionProfile(host, port, user, password);
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
