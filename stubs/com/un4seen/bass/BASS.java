// Stand-in for com.un4seen.bass.BASS, the Java face of the native BASS audio library (libbass.so), which
// is not served. It plays no sound: each channel reads its stream (an HTTP/ICY URL or a local file) in a
// background thread, keeps the tags, the ICY title and the file positions, lets playback advance at the
// stream's byte rate, keeps the latest audio bytes (taken as 16-bit little-endian mono PCM) for
// BASS_ChannelGetData, and calls the app's download callback and syncs.
package com.un4seen.bass;

import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLSocketFactory;

/**
 * Each stream gets a handle in one shared map and a daemon thread that fills a ring of raw stream
 * bytes, while its play position is worked out from elapsed time whenever the channel plays and
 * output runs. Unlike the real library, which counts decoded PCM bytes, every position, length and
 * buffer figure here counts the stream's own bytes. These move at icy-br × 125 bytes a second (128
 * kbps gives 16000), or at 16000 for files and for streams without that header. Effects,
 * attributes and the master volume are stored or ignored but never change anything heard, since
 * nothing is decoded or played.
 */
public class BASS {
    public static final int BASS_ATTRIB_VOL = 2;
    public static final int BASS_CONFIG_NET_TIMEOUT = 11;
    public static final int BASS_CONFIG_NET_AGENT = 16;
    public static final int BASS_CONFIG_NET_PROXY = 17;
    public static final int BASS_FILEPOS_END = 2;
    public static final int BASS_FILEPOS_CONNECTED = 4;
    public static final int BASS_FILEPOS_BUFFER = 5;
    public static final int BASS_FX_DX8_PARAMEQ = 7;
    public static final int BASS_FX_DX8_REVERB = 8;
    public static final int BASS_SYNC_END = 2;
    public static final int BASS_SYNC_META = 4;
    public static final int BASS_SYNC_OGG_CHANGE = 12;
    public static final int BASS_TAG_HTTP = 3;
    public static final int BASS_TAG_ICY = 4;
    public static final int BASS_TAG_META = 5;

    private static final int CONFIG_NET_BUFFER = 12;
    private static final int CONFIG_NET_PLAYLIST = 21;
    private static final int CONFIG_NET_READTIMEOUT = 37;
    private static final int FILEPOS_CURRENT = 0;
    private static final int FILEPOS_DOWNLOAD = 1;
    private static final int DATA_FFT256 = 0x80000000;
    private static final int STREAM_AUTOFREE = 0x40000;
    private static final int STREAM_STATUS = 0x800000;
    private static final int DEFAULT_BYTE_RATE = 16000;
    private static final int FFT_SIZE = 256;
    private static final int READ_CHUNK = 8192;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static final AtomicInteger handles = new AtomicInteger();
    private static final ConcurrentHashMap<Integer, Channel> channels = new ConcurrentHashMap<Integer, Channel>();
    private static final Map<Integer, Fx> effects = new ConcurrentHashMap<Integer, Fx>();
    private static final Map<Integer, Integer> config = new ConcurrentHashMap<Integer, Integer>();
    private static volatile String agent = "BASS/2.4";
    private static volatile String proxy;
    private static volatile boolean output;
    private static volatile float volume = 1;

    public interface SYNCPROC {
        void SYNCPROC(int handle, int channel, int data, Object user);
    }

    public interface DOWNLOADPROC {
        void DOWNLOADPROC(ByteBuffer buffer, int length, Object user);
    }

    public static class BASS_DX8_PARAMEQ {
        public float fCenter;
        public float fBandwidth;
        public float fGain;
    }

    public static class BASS_DX8_REVERB {
        public float fReverbMix;
    }

    /**
     * Ignores device, freq and flags and never fails, even on a second call, where the real
     * library reports the device as already initialized.
     */
    public static boolean BASS_Init(int device, int freq, int flags) {
        setOutput(true);
        return true;
    }

    public static boolean BASS_SetConfig(int option, int value) {
        config.put(option, value);
        return true;
    }

    public static boolean BASS_SetConfigPtr(int option, Object value) {
        if (option == BASS_CONFIG_NET_AGENT) {
            agent = (String) value;
        } else if (option == BASS_CONFIG_NET_PROXY) {
            proxy = (String) value;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Always 0, so every plugin load fails here; the real call loads the plugin and returns its
     * handle.
     */
    public static int BASS_PluginLoad(String file, int flags) {
        return 0;
    }

    public static boolean BASS_Start() {
        setOutput(true);
        return true;
    }

    public static boolean BASS_Stop() {
        setOutput(false);
        return true;
    }

    public static boolean BASS_Pause() {
        setOutput(false);
        return true;
    }

    /**
     * The value is stored but never read, so, unlike the real call, it changes no output level.
     */
    public static boolean BASS_SetVolume(float value) {
        volume = value;
        return true;
    }

    /**
     * offset is ignored, so the stream always starts at its beginning, unlike the real call; the
     * call waits for the whole response header, and a non-2xx reply, a bad URL or an I/O error
     * gives 0.
     */
    public static int BASS_StreamCreateURL(String url, int offset, int flags, DOWNLOADPROC proc, Object user) {
        try {
            Channel channel = connect(url, 0);
            if (channel == null) {
                return 0;
            }
            channel.flags = flags;
            channel.proc = proc;
            channel.user = user;
            return channel.start();
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    /**
     * The file is not decoded: its bytes, whatever the format, are taken as the audio at 16000
     * bytes a second, and offset and length are ignored, while the real call decodes formats such
     * as MP3, OGG or WAV from the given range.
     */
    public static int BASS_StreamCreateFile(String file, long offset, long length, int flags) {
        try {
            Channel channel = new Channel(DEFAULT_BYTE_RATE, DEFAULT_BYTE_RATE * 2);
            channel.file = new RandomAccessFile(file, "r");
            channel.length = channel.file.length();
            channel.flags = flags;
            return channel.start();
        } catch (IOException e) {
            return 0;
        }
    }

    public static long BASS_StreamGetFilePosition(int handle, int mode) {
        Channel channel = channels.get(handle);
        if (channel == null) {
            return -1;
        }
        synchronized (channel) {
            switch (mode) {
                case FILEPOS_CURRENT:
                    return channel.played();
                case FILEPOS_DOWNLOAD:
                    return channel.downloaded;
                case BASS_FILEPOS_END:
                    return channel.file != null ? channel.length : channel.capacity;
                case BASS_FILEPOS_CONNECTED:
                    return channel.file != null ? -1 : channel.connected ? 1 : 0;
                case BASS_FILEPOS_BUFFER:
                    return channel.downloaded - channel.played();
                default:
                    return -1;
            }
        }
    }

    public static boolean BASS_StreamFree(int handle) {
        Channel channel = channels.get(handle);
        if (channel == null) {
            return false;
        }
        free(channel);
        return true;
    }

    public static boolean BASS_MusicFree(int handle) {
        return false;
    }

    /**
     * restart is ignored, so playback always goes on from where it was, while the real call with
     * restart true starts again from the beginning.
     */
    public static boolean BASS_ChannelPlay(int handle, boolean restart) {
        Channel channel = channels.get(handle);
        if (channel == null) {
            return false;
        }
        channel.stopped = false;
        channel.setPlaying(true);
        return true;
    }

    public static boolean BASS_ChannelStop(int handle) {
        Channel channel = channels.get(handle);
        if (channel == null) {
            return false;
        }
        channel.setPlaying(false);
        channel.stopped = true;
        if ((channel.flags & STREAM_AUTOFREE) != 0) {
            free(channel);
        }
        return true;
    }

    /**
     * param is ignored and the type must match exactly, so a type carrying flag bits such as
     * one-time or mix-time never fires. Only END and META are ever raised, so an OGG_CHANGE sync
     * never runs.
     */
    public static int BASS_ChannelSetSync(int handle, int type, long param, SYNCPROC proc, Object user) {
        Channel channel = channels.get(handle);
        if (channel == null) {
            return 0;
        }
        Sync sync = new Sync(handles.incrementAndGet(), type, proc, user);
        channel.syncs.add(sync);
        return sync.handle;
    }

    public static Object BASS_ChannelGetTags(int handle, int tags) {
        Channel channel = channels.get(handle);
        if (channel == null) {
            return null;
        }
        switch (tags) {
            case BASS_TAG_HTTP:
                return channel.httpTags;
            case BASS_TAG_ICY:
                return channel.icyTags;
            case BASS_TAG_META:
                return channel.meta;
            default:
                return null;
        }
    }

    /**
     * mode is ignored and the length is the raw file size in bytes, not the decoded length the
     * real call returns; a URL stream gives -1.
     */
    public static long BASS_ChannelGetLength(int handle, int mode) {
        Channel channel = channels.get(handle);
        return channel == null || channel.file == null ? -1 : channel.length;
    }

    public static long BASS_ChannelGetPosition(int handle, int mode) {
        Channel channel = channels.get(handle);
        return channel == null ? -1 : channel.played();
    }

    /**
     * Divides by the stream byte rate rather than by the decoded sample format, so 32000 bytes at
     * 128 kbps give 2 seconds.
     */
    public static double BASS_ChannelBytes2Seconds(int handle, long pos) {
        Channel channel = channels.get(handle);
        return channel == null || pos < 0 ? -1 : (double) pos / channel.rate;
    }

    public static long BASS_ChannelSeconds2Bytes(int handle, double pos) {
        Channel channel = channels.get(handle);
        return channel == null ? -1 : (long) (pos * channel.rate) & ~1L;
    }

    /**
     * Only a file channel can seek; pos is a raw byte offset into the file and mode is ignored.
     */
    public static boolean BASS_ChannelSetPosition(int handle, long pos, int mode) {
        Channel channel = channels.get(handle);
        return channel != null && channel.file != null && channel.seek(pos);
    }

    /**
     * Changes nothing: it reports success for any existing channel, so volume and the other
     * attributes have no effect here, unlike in the real call.
     */
    public static boolean BASS_ChannelSetAttribute(int handle, int attrib, float value) {
        return channels.containsKey(handle);
    }

    /**
     * The effect is never applied to any sound, and its parameters are only stored for the get and
     * set calls. Any type other than PARAMEQ gets reverb parameters, where the real call returns 0
     * for an unknown type.
     */
    public static int BASS_ChannelSetFX(int handle, int type, int priority) {
        if (!channels.containsKey(handle)) {
            return 0;
        }
        int fx = handles.incrementAndGet();
        effects.put(fx, new Fx(handle, type == BASS_FX_DX8_PARAMEQ ? new BASS_DX8_PARAMEQ() : new BASS_DX8_REVERB()));
        return fx;
    }

    public static boolean BASS_FXSetParameters(int handle, Object params) {
        Fx fx = effects.get(handle);
        if (fx == null) {
            return false;
        }
        copyParams(params, fx.params);
        return true;
    }

    public static boolean BASS_FXGetParameters(int handle, Object params) {
        Fx fx = effects.get(handle);
        if (fx == null) {
            return false;
        }
        copyParams(fx.params, params);
        return true;
    }

    /**
     * With BASS_DATA_FFT256 writes 128 float magnitudes of the latest 256 samples (Hann window),
     * otherwise up to length bytes of the latest samples; both from the buffer's position, which is
     * left as it is. Returns the number of sample bytes used, or -1 once the channel is freed,
     * stopped or ended.
     */
    public static int BASS_ChannelGetData(int handle, ByteBuffer buffer, int length) {
        Channel channel = channels.get(handle);
        if (channel == null || channel.stopped || channel.ended) {
            return -1;
        }
        int at = buffer.position();
        if (length == DATA_FFT256) {
            byte[] pcm = channel.recent(FFT_SIZE * 2);
            float[] magnitudes = spectrum(pcm);
            for (int i = 0; i < magnitudes.length && at + 4 * i + 4 <= buffer.limit(); i++) {
                buffer.putFloat(at + 4 * i, magnitudes[i]);
            }
            return pcm.length;
        }
        byte[] pcm = channel.recent(Math.min(length, buffer.remaining()));
        for (int i = 0; i < pcm.length; i++) {
            buffer.put(at + i, pcm[i]);
        }
        return pcm.length;
    }

    private static float[] spectrum(byte[] pcm) {
        double[] re = new double[FFT_SIZE];
        double[] im = new double[FFT_SIZE];
        int samples = pcm.length / 2;
        for (int i = 0; i < samples; i++) {
            int n = FFT_SIZE - samples + i;
            short sample = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
            re[n] = sample / 32768.0 * (0.5 - 0.5 * Math.cos(2 * Math.PI * n / (FFT_SIZE - 1)));
        }
        for (int i = 1, j = 0; i < FFT_SIZE; i++) {
            int bit = FFT_SIZE >> 1;
            for (; (j & bit) != 0; bit >>= 1) {
                j ^= bit;
            }
            j ^= bit;
            if (i < j) {
                double t = re[i];
                re[i] = re[j];
                re[j] = t;
            }
        }
        for (int len = 2; len <= FFT_SIZE; len <<= 1) {
            for (int i = 0; i < FFT_SIZE; i += len) {
                for (int k = 0; k < len / 2; k++) {
                    double wr = Math.cos(-2 * Math.PI * k / len);
                    double wi = Math.sin(-2 * Math.PI * k / len);
                    int a = i + k;
                    int b = a + len / 2;
                    double xr = re[b] * wr - im[b] * wi;
                    double xi = re[b] * wi + im[b] * wr;
                    re[b] = re[a] - xr;
                    im[b] = im[a] - xi;
                    re[a] += xr;
                    im[a] += xi;
                }
            }
        }
        float[] magnitudes = new float[FFT_SIZE / 2];
        for (int k = 0; k < magnitudes.length; k++) {
            magnitudes[k] = (float) (Math.hypot(re[k], im[k]) * 4 / FFT_SIZE);
        }
        return magnitudes;
    }

    private static void copyParams(Object from, Object to) {
        if (from instanceof BASS_DX8_PARAMEQ) {
            BASS_DX8_PARAMEQ source = (BASS_DX8_PARAMEQ) from;
            BASS_DX8_PARAMEQ target = (BASS_DX8_PARAMEQ) to;
            target.fCenter = source.fCenter;
            target.fBandwidth = source.fBandwidth;
            target.fGain = source.fGain;
        } else {
            ((BASS_DX8_REVERB) to).fReverbMix = ((BASS_DX8_REVERB) from).fReverbMix;
        }
    }

    private static void setOutput(boolean on) {
        for (Channel channel : channels.values()) {
            channel.played();
        }
        output = on;
        for (Channel channel : channels.values()) {
            channel.played();
        }
    }

    private static void free(Channel channel) {
        if (!channels.remove(channel.handle, channel)) {
            return;
        }
        channel.freed = true;
        channel.played();
        for (Iterator<Fx> it = effects.values().iterator(); it.hasNext(); ) {
            if (it.next().channel == channel.handle) {
                it.remove();
            }
        }
        try {
            if (channel.socket != null) {
                channel.socket.close();
            }
            if (channel.file != null) {
                channel.file.close();
            }
        } catch (IOException e) {
        }
    }

    private static int config(int option, int defaultValue) {
        Integer value = config.get(option);
        return value == null ? defaultValue : value;
    }

    /**
     * HTTP/1.0 GET over a plain socket (ICY servers answer "ICY 200 OK"), through the configured
     * proxy if any; follows redirects and, with NET_PLAYLIST, the first entry of a PLS/M3U reply.
     * Returns null on a non-2xx status.
     */
    private static Channel connect(String address, int depth) throws IOException {
        URL url = new URL(address);
        boolean https = "https".equalsIgnoreCase(url.getProtocol());
        String host = url.getHost();
        int port = url.getPort() < 0 ? url.getDefaultPort() : url.getPort();
        String target = url.getFile().length() == 0 ? "/" : url.getFile();
        String via = proxy;
        String userAgent = agent;
        String auth = null;
        int timeout = config(BASS_CONFIG_NET_TIMEOUT, 5000);
        Socket raw = new Socket();
        try {
            Socket socket = raw;
            if (via != null && via.length() > 0 && !https) {
                int at = via.lastIndexOf('@');
                if (at >= 0) {
                    auth = Base64.encodeToString(via.substring(0, at).getBytes(UTF8), Base64.NO_WRAP);
                }
                String[] hostPort = via.substring(at + 1).split(":");
                raw.connect(new InetSocketAddress(hostPort[0], hostPort.length > 1 ? number(hostPort[1]) : 80), timeout);
                target = address;
            } else {
                raw.connect(new InetSocketAddress(host, port), timeout);
                if (https) {
                    socket = ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(raw, host, port, true);
                }
            }
            socket.setSoTimeout(config(CONFIG_NET_READTIMEOUT, 0));
            StringBuilder request = new StringBuilder("GET ").append(target).append(" HTTP/1.0\r\nHost: ").append(host);
            if (url.getPort() >= 0) {
                request.append(':').append(port);
            }
            request.append("\r\n");
            if (userAgent != null && userAgent.length() > 0) {
                request.append("User-Agent: ").append(userAgent).append("\r\n");
            }
            if (auth != null) {
                request.append("Proxy-Authorization: Basic ").append(auth).append("\r\n");
            }
            request.append("Accept: */*\r\nIcy-MetaData: 1\r\nConnection: close\r\n\r\n");
            socket.getOutputStream().write(request.toString().getBytes(UTF8));

            InputStream in = new BufferedInputStream(socket.getInputStream());
            List<String> lines = new ArrayList<String>();
            StringBuilder text = new StringBuilder();
            for (String line = readLine(in); line != null && line.length() > 0; line = readLine(in)) {
                lines.add(line);
                text.append(line).append("\r\n");
            }
            String status = lines.isEmpty() ? "" : lines.get(0);
            String[] statusParts = status.split(" ");
            int code = statusParts.length > 1 ? number(statusParts[1]) : 0;
            String location = header(lines, "Location");
            if (code / 100 == 3 && location != null && depth < 5) {
                socket.close();
                return connect(new URL(url, location).toString(), depth + 1);
            }
            if (code / 100 != 2) {
                socket.close();
                return null;
            }
            String type = header(lines, "Content-Type");
            if (config(CONFIG_NET_PLAYLIST, 0) != 0 && type != null && depth < 5
                    && (type.contains("mpegurl") || type.contains("scpls"))) {
                String entry = playlistEntry(in);
                socket.close();
                return entry == null ? null : connect(entry, depth + 1);
            }

            int kbps = number(header(lines, "icy-br"));
            int rate = kbps > 0 ? kbps * 125 : DEFAULT_BYTE_RATE;
            Channel channel = new Channel(rate, (int) Math.max(READ_CHUNK, (long) config(CONFIG_NET_BUFFER, 5000) * rate / 1000));
            channel.socket = socket;
            channel.in = in;
            channel.header = text.toString();
            channel.metaint = number(header(lines, "icy-metaint"));
            channel.untilMeta = channel.metaint;
            String[] tags = lines.toArray(new String[lines.size()]);
            if (status.startsWith("ICY")) {
                channel.icyTags = tags;
            } else {
                channel.httpTags = tags;
            }
            return channel;
        } catch (IOException | RuntimeException e) {
            raw.close();
            throw e;
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                if (line.size() == 0) {
                    return null;
                }
                break;
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString("UTF-8");
    }

    private static String header(List<String> lines, String name) {
        for (String line : lines) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    private static String playlistEntry(InputStream in) throws IOException {
        for (String line = readLine(in); line != null; line = readLine(in)) {
            line = line.trim();
            if (line.startsWith("File") && line.indexOf('=') > 0) {
                return line.substring(line.indexOf('=') + 1).trim();
            }
            if (!line.startsWith("#") && line.contains("://")) {
                return line;
            }
        }
        return null;
    }

    private static int number(String value) {
        int n = 0;
        for (int i = 0; value != null && i < value.length() && Character.isDigit(value.charAt(i)); i++) {
            n = n * 10 + value.charAt(i) - '0';
        }
        return n;
    }

    private static class Sync {
        final int handle;
        final int type;
        final SYNCPROC proc;
        final Object user;

        Sync(int handle, int type, SYNCPROC proc, Object user) {
            this.handle = handle;
            this.type = type;
            this.proc = proc;
            this.user = user;
        }
    }

    private static class Fx {
        final int channel;
        final Object params;

        Fx(int channel, Object params) {
            this.channel = channel;
            this.params = params;
        }
    }

    /**
     * One stream. Its thread keeps at most capacity bytes ahead of the play position (which moves
     * at rate bytes per second while the channel plays and output runs), fires END once the source
     * is exhausted and played out.
     */
    private static class Channel implements Runnable {
        final int rate;
        final int capacity;
        final byte[] ring;
        final List<Sync> syncs = new CopyOnWriteArrayList<Sync>();
        int handle;
        int flags;
        DOWNLOADPROC proc;
        Object user;
        Socket socket;
        InputStream in;
        String header;
        int metaint;
        int untilMeta;
        RandomAccessFile file;
        long length;
        String[] httpTags;
        String[] icyTags;
        volatile String meta;
        volatile boolean connected = true;
        volatile boolean eof;
        volatile boolean freed;
        volatile boolean stopped;
        volatile boolean ended;
        boolean playing;
        long downloaded;
        long ringStart;
        double position;
        long since = -1;

        Channel(int rate, int capacity) {
            this.rate = rate;
            this.capacity = capacity;
            ring = new byte[capacity + READ_CHUNK];
        }

        int start() {
            handle = handles.incrementAndGet();
            channels.put(handle, this);
            Thread thread = new Thread(this, "BASS channel " + handle);
            thread.setDaemon(true);
            thread.start();
            return handle;
        }

        synchronized long played() {
            long now = System.nanoTime();
            if (since >= 0) {
                position = Math.min(downloaded, position + (now - since) * (double) rate / 1e9);
            }
            since = playing && output && !freed ? now : -1;
            return (long) position;
        }

        synchronized void setPlaying(boolean on) {
            played();
            playing = on;
            played();
        }

        synchronized long buffered() {
            return downloaded - played();
        }

        synchronized boolean drained() {
            return playing && played() >= downloaded;
        }

        synchronized boolean seek(long pos) {
            try {
                file.seek(pos);
            } catch (IOException e) {
                return false;
            }
            played();
            downloaded = pos;
            ringStart = pos;
            position = pos;
            eof = false;
            return true;
        }

        synchronized byte[] recent(int count) {
            long end = played() & ~1L;
            long start = Math.max(Math.max(end - count, ringStart), downloaded - ring.length);
            byte[] bytes = new byte[(int) Math.max(0, end - start) & ~1];
            start = end - bytes.length;
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = ring[(int) ((start + i) % ring.length)];
            }
            return bytes;
        }

        @Override
        public void run() {
            if (proc != null && header != null && (flags & STREAM_STATUS) != 0) {
                proc.DOWNLOADPROC(ByteBuffer.wrap(header.getBytes(UTF8)), 0, user);
            }
            byte[] buf = new byte[READ_CHUNK];
            while (!freed) {
                long room = capacity - buffered();
                if (eof || room <= 0) {
                    if (eof && drained()) {
                        ended = true;
                        fire(BASS_SYNC_END);
                        if ((flags & STREAM_AUTOFREE) != 0) {
                            free(this);
                        }
                        return;
                    }
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        return;
                    }
                    continue;
                }
                int n = read(buf, (int) Math.min(room, buf.length));
                if (freed) {
                    return;
                }
                if (n < 0) {
                    eof = true;
                    connected = false;
                    if (proc != null) {
                        proc.DOWNLOADPROC(null, 0, user);
                    }
                } else if (n > 0 && proc != null) {
                    proc.DOWNLOADPROC(ByteBuffer.wrap(buf, 0, n), n, user);
                }
            }
        }

        private int read(byte[] buf, int max) {
            try {
                if (file != null) {
                    synchronized (this) {
                        return store(buf, file.read(buf, 0, max));
                    }
                }
                if (metaint > 0 && untilMeta == 0) {
                    readMeta();
                    untilMeta = metaint;
                }
                int n = in.read(buf, 0, metaint > 0 ? Math.min(max, untilMeta) : max);
                if (n > 0 && metaint > 0) {
                    untilMeta -= n;
                }
                synchronized (this) {
                    return store(buf, n);
                }
            } catch (IOException e) {
                return -1;
            }
        }

        private int store(byte[] buf, int n) {
            for (int i = 0; i < n; i++) {
                ring[(int) ((downloaded + i) % ring.length)] = buf[i];
            }
            if (n > 0) {
                downloaded += n;
            }
            return n;
        }

        private void readMeta() throws IOException {
            int blocks = in.read();
            if (blocks < 0) {
                throw new EOFException();
            }
            byte[] block = new byte[blocks * 16];
            new DataInputStream(in).readFully(block);
            int end = 0;
            while (end < block.length && block[end] != 0) {
                end++;
            }
            String text = new String(block, 0, end, UTF8);
            if (text.length() > 0 && !text.equals(meta)) {
                meta = text;
                fire(BASS_SYNC_META);
            }
        }

        private void fire(int type) {
            for (Sync sync : syncs) {
                if (sync.type == type) {
                    sync.proc.SYNCPROC(sync.handle, handle, 0, sync.user);
                }
            }
        }
    }
}
