// Stand-in for com.biophysics.radioplayer.AACPlayer of the renamed AAC/MMS player library (an
// aacdecoder-android variant), which is not served. It plays no sound: a thread reads the stream over
// HTTP (an mms:// URL is read as http:// on the same host, port and path), passes the bytes through the
// decoder as 16-bit PCM and feeds the samples to the callback.
package com.biophysics.radioplayer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class AACPlayer {
    private static final int DEFAULT_SAMPLE_RATE = 8000;

    private final ArrayDecoder decoder;
    private final PlayerCallback playerCallback;
    private final int audioBufferCapacityMs;
    private final int decodeBufferCapacityMs;
    private Worker worker;

    protected AACPlayer(ArrayDecoder decoder, PlayerCallback playerCallback,
                        int audioBufferCapacityMs, int decodeBufferCapacityMs) {
        this.decoder = decoder;
        this.playerCallback = playerCallback;
        this.audioBufferCapacityMs = audioBufferCapacityMs;
        this.decodeBufferCapacityMs = decodeBufferCapacityMs;
    }

    public synchronized void playAsync(String url) {
        stop();
        worker = new Worker(url);
        Thread thread = new Thread(worker, "AACPlayer");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() {
        if (worker != null) {
            worker.stop();
            worker = null;
        }
    }

    private class Worker implements Runnable {
        private final String url;
        private volatile boolean stopped;
        private volatile HttpURLConnection connection;

        Worker(String url) {
            this.url = url;
        }

        void stop() {
            stopped = true;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        @Override
        public void run() {
            long decodeNanos = 0;
            long samples = 0;
            int sampleRate = DEFAULT_SAMPLE_RATE;
            try {
                connection = (HttpURLConnection) new URL(url.replaceFirst("mms://", "http://")).openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);
                int code = connection.getResponseCode();
                if (code / 100 != 2) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                int kbps = connection.getHeaderFieldInt("icy-br", 0);
                if (kbps > 0) {
                    // In this stub the sample rate comes from the icy-br header, 8000 without it,
                    // whereas the library's decoder reports the rate from the stream itself.
                    sampleRate = kbps * 1000 / 16;
                }
                InputStream in = connection.getInputStream();
                playerCallback.playerStarted();
                short[] pcm = new short[Math.max(1, decodeBufferCapacityMs * sampleRate / 1000)];
                byte[] bytes = new byte[pcm.length * 2];
                for (int n = in.read(bytes); n > 0 && !stopped; n = in.read(bytes)) {
                    long start = System.nanoTime();
                    int count = decoder.decode(bytes, n, pcm);
                    decodeNanos += System.nanoTime() - start;
                    samples += count;
                    // Here the samples reach only the callback; the library's player also writes
                    // them to an Android AudioTrack that plays them.
                    playerCallback.playerPCMFeedBuffer(true,
                            (int) Math.min(audioBufferCapacityMs, count * 1000L / sampleRate),
                            audioBufferCapacityMs, Arrays.copyOf(pcm, count));
                }
            } catch (IOException e) {
                if (!stopped) {
                    playerCallback.playerException(e);
                    return;
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            long audioMs = samples * 1000 / sampleRate;
            playerCallback.playerStopped(audioMs == 0 ? 0 : (int) (decodeNanos / 10000 / audioMs));
        }
    }
}
