/*
 * Stand-in for the framework process's AudioService: answers every stream's maximum volume index
 * with the stock 15.
 */
package com.android.server.audio;

public class AudioService {
    public int getStreamMaxVolume(int streamType) {
        return 15;
    }
}
