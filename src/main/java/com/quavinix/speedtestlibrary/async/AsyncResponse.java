package com.quavinix.speedtestlibrary.async;

/**
 * Interface for handling responses from AsyncTasks.
 * The number tells which task finished: one for Ping
 * and two for quitting the test
 *
 */
public interface AsyncResponse {
    /**
     * num is 1 when the ping task finishes and 2 when the quit task finishes.
     */
    void processFinish(Object output, int num);
}
