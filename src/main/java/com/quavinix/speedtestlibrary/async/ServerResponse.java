package com.quavinix.speedtestlibrary.async;

/**
 * Interface for handling the server information
 * found by GetServer
 */
public interface ServerResponse {
    /**
     * info holds the lookup result from GetServer, with the hostname first and the city second.
     */
    void serverInformation(String[] info);
}
