/*
 * Has the same shape as AudioData: a public byte array field holding the array passed in, not a
 * copy.
 */
package com.ixdalio.radiocent.view.visualizer;

public class FFTData {
    public byte[] bytes;

    public FFTData(byte[] bytes) {
        this.bytes = bytes;
    }
}
