// Stand-in for com.biophysics.radioplayer.ArrayAACPlayer of the renamed AAC/MMS player library, which is
// not served: the AACPlayer that decodes through an ArrayDecoder.
package com.biophysics.radioplayer;

public class ArrayAACPlayer extends AACPlayer {
    public ArrayAACPlayer(ArrayDecoder decoder, PlayerCallback playerCallback,
                          int audioBufferCapacityMs, int decodeBufferCapacityMs) {
        super(decoder, playerCallback, audioBufferCapacityMs, decodeBufferCapacityMs);
    }
}
