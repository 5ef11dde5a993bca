package com.mivorio.dev516441.app491265;

/**
 * How the stations' player plays a track; the radio plays everything as a stream.
 */
public enum PlayerType {
    /**
     * The only type, so every track is played as a stream.
     */
    STREAM
}
