/*
 * An immutable pair of user name and password; both are stored exactly as passed, with nulls
 * allowed.
 */
package com.soltevo.android.td.lib;

/**
 * User name and password kept for one host in LibRegistry.hostCredentials.
 */
public class HostCredentials {
    private final String username;
    private final String password;

    public HostCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
