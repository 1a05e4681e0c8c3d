// Stand-in for com.biophysics.radioplayer.ArrayDecoder, the native decoder wrapper of the renamed AAC/MMS
// player library, which is not served. Nothing is decoded: the stream bytes are taken as 16-bit
// little-endian mono PCM, whatever decoder id is asked for.
package com.biophysics.radioplayer;

public class ArrayDecoder {
    private int pendingByte = -1;

    public static ArrayDecoder create(int decoder) {
        return new ArrayDecoder();
    }

    /**
     * Turns len bytes into samples; an odd last byte is kept for the next call. Returns the
     * number of samples written to out.
     */
    int decode(byte[] in, int len, short[] out) {
        int count = 0;
        int i = 0;
        if (pendingByte >= 0 && len > 0) {
            out[count++] = (short) (pendingByte | (in[0] << 8));
            pendingByte = -1;
            i = 1;
        }
        for (; i + 1 < len; i += 2) {
            out[count++] = (short) ((in[i] & 0xff) | (in[i + 1] << 8));
        }
        if (i < len) {
            pendingByte = in[i] & 0xff;
        }
        return count;
    }
}
