package com.mivorio.dev516441.app491265;

/**
 * Work a station keeps while its cache connection is up; it is dropped with the connection.
 */
public interface PendingTask {
}
