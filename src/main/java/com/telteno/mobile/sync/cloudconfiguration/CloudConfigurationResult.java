package com.telteno.mobile.sync.cloudconfiguration;

/**
 * Outcome of a cloud configuration download.
 */
public enum CloudConfigurationResult
{
    /** A new configuration was downloaded. */
    FileFound,
    /** The server has no configuration for this operator. */
    FileNotFound,
    /** The stored configuration is still current. */
    FileNotModified,
    /** The server's configuration could not be read. */
    MalformedFile,
    /** The server answered with another error. */
    ServiceError,
    /** The server could not be reached. */
    NoNetworkConnection
}
