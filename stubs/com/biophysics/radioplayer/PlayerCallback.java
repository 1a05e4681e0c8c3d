// Stand-in for com.biophysics.radioplayer.PlayerCallback, the callback interface of the renamed AAC/MMS
// player library (an aacdecoder-android variant), which is not served.
package com.biophysics.radioplayer;

public interface PlayerCallback {
    void playerStarted();

    void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs, short[] buff);

    void playerStopped(int perf);

    void playerException(Throwable t);
}
