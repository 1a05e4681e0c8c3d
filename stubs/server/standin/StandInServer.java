/*
 * Stand-in for every server the app fetches from: the station catalogue (/country/, /genre/, /convert/),
 * the stream lists (/pls/<id>), the radio streams themselves (HTTP with ICY headers and StreamTitle metadata),
 * the ring-back-tone search, the VAST audio-ad server with its media, banner and tracking pings, and the
 * promoted-app server with its icons. Every answer is computed from the files in stubs/server/data.
 * The app is pointed at it by the system property radiocent.server (URLHolder.local).
 * Run alone: java standin.StandInServer [port] [data dir]
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Listens on the loopback address only and hands each accepted connection to its own daemon
 * thread, which reads the request line and headers, records the target and User-Agent in hits,
 * then either streams audio or writes one HTTP/1.0 response and closes. Stream sockets stay in
 * streams until closeStreams or stop closes them, which ends their endless write loops, and
 * hit(prefix) lets a caller check afterwards which paths were requested.
 */
public class StandInServer {

    static final int METAINT = 16000;
    static final String[] AD_EVENTS = {"creativeView", "start", "firstQuartile", "midpoint", "thirdQuartile",
            "complete", "close", "pause", "resume", "mute", "unmute"};

    private final ServerSocket server;
    private final File data;
    private final List<Socket> streams = Collections.synchronizedList(new ArrayList<Socket>());
    private final AtomicInteger promoCount = new AtomicInteger();
    /** Every request, as "path?query User-Agent". */
    public final List<String> hits = Collections.synchronizedList(new ArrayList<String>());

    public StandInServer(int port, File data) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.data = data;
        Thread acceptor = new Thread(this::accept, "stand-in server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Starts a server on a free port over stubs/server/data. */
    public static StandInServer start() throws IOException {
        return new StandInServer(0, new File("stubs/server/data"));
    }

    public String url() {
        return "http://127.0.0.1:" + server.getLocalPort();
    }

    /** Ends every open stream, as a radio server that drops its listeners. */
    public void closeStreams() throws IOException {
        synchronized (streams) {
            for (Socket s : streams) s.close();
            streams.clear();
        }
    }

    public void stop() throws IOException {
        closeStreams();
        server.close();
    }

    public boolean hit(String prefix) {
        synchronized (hits) {
            for (String h : hits) if (h.startsWith(prefix)) return true;
        }
        return false;
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                Thread t = new Thread(() -> serve(s));
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String request = in.readLine();
            if (request == null) return;
            Map<String, String> headers = new HashMap<>();
            for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
                int colon = line.indexOf(':');
                if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
            String target = request.split(" ")[1];
            hits.add(target + " " + headers.get("user-agent"));
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            String query = q < 0 ? "" : target.substring(q + 1);
            OutputStream out = socket.getOutputStream();
            if (path.startsWith("/stream/")) {
                stream(socket, out, path.split("/"), "1".equals(headers.get("icy-metadata")));
            } else {
                respond(out, path, query);
            }
        } catch (IOException | RuntimeException e) {
            // the client went away
        }
    }

    private void respond(OutputStream out, String path, String query) throws IOException {
        String type = "text/plain; charset=utf-8";
        byte[] body;
        if (path.equals("/country/") || path.equals("/genre/")) {
            body = namesJson(path.equals("/country/") ? "countries.tsv" : "genres.tsv");
            type = "application/json";
        } else if (path.equals("/convert/")) {
            body = catalogue();
        } else if (path.startsWith("/pls/")) {
            body = playlist(path.substring(5));
        } else if (path.equals("/typeahead_search.php")) {
            body = ringBackTones(param(query, "query"));
            type = "application/json";
        } else if (path.startsWith("/vast/")) {
            body = vast();
            type = "application/xml";
        } else if (path.equals("/api/ads/v1/ads")) {
            body = promo();
            type = "application/json";
        } else if (path.startsWith("/t/") || path.equals("/click")) {
            body = "ok".getBytes(StandardCharsets.UTF_8);
        } else {
            File file = new File(data, path.substring(path.lastIndexOf('/') + 1));
            body = path.matches("/(ad\\.mp3|banner\\.png|icons/[\\w.]+)") && file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            type = path.endsWith(".mp3") ? "audio/mpeg" : "image/png";
        }
        if (body == null) {
            out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            return;
        }
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private List<String[]> rows(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(new File(data, name).toPath(), StandardCharsets.UTF_8)) {
            if (!line.isEmpty()) rows.add(line.split("\t"));
        }
        return rows;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String hex(int value) {
        return Integer.toHexString(value).toUpperCase(Locale.ROOT);
    }

    private static String param(String query, String name) throws IOException {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
        }
        return "";
    }

    private byte[] namesJson(String file) throws IOException {
        List<String> items = new ArrayList<>();
        for (String[] r : rows(file)) items.add("{\"id\":" + r[0] + ",\"nm\":" + quote(r[1]) + "}");
        return ("[" + String.join(",", items) + "]").getBytes(StandardCharsets.UTF_8);
    }

    /** One JSON object a line, with the id, genre and country encoded as DecoderValue decodes them. */
    private byte[] catalogue() throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String[] r : rows("stations.tsv")) {
            List<String> rates = new ArrayList<>(Arrays.asList(r[4].split(" ")));
            rates.sort((a, b) -> Integer.parseInt(a) - Integer.parseInt(b));
            sb.append("{\"id\":").append(quote(String.format("%06X", Integer.parseInt(r[0]) ^ 0x34237)))
                    .append(",\"nm\":").append(quote(r[1]))
                    .append(",\"gnr\":").append(quote(hex(Integer.parseInt(r[2]) ^ 0x8a7e)))
                    .append(",\"cntr\":").append(quote(hex(Integer.parseInt(r[3]) ^ 0x4682)))
                    .append(",\"btr\":").append(quote(String.join(" ", rates))).append("}\n");
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private String[] station(String id) throws IOException {
        for (String[] r : rows("stations.tsv")) if (r[0].equals(id)) return r;
        return null;
    }

    private byte[] playlist(String id) throws IOException {
        String[] st = station(id);
        if (st == null) return null;
        String[] rates = st[4].split(" ");
        String query = st.length > 5 ? "?" + st[5] : "";
        StringBuilder sb = new StringBuilder("[playlist]\nnumberofentries=" + rates.length + "\n");
        for (int i = 0; i < rates.length; i++) {
            sb.append("File").append(i + 1).append('=').append(url()).append("/stream/").append(id).append('/').append(rates[i]).append(query).append('\n')
                    .append("bitrate").append(i + 1).append('=').append(rates[i]).append('\n')
                    .append("agent").append(i + 1).append("=RadioCent\n");
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** A live stream: the PCM of tone.pcm in a loop, with a StreamTitle block every METAINT bytes; titles turn every two blocks. */
    private void stream(Socket socket, OutputStream out, String[] parts, boolean meta) throws IOException {
        String[] st = parts.length == 4 ? station(parts[2]) : null;
        if (st == null || !Arrays.asList(st[4].split(" ")).contains(parts[3])) {
            out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            return;
        }
        streams.add(socket);
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/L16;rate=8000;channels=1\r\nicy-name:" + st[1] + "\r\nicy-br:" + parts[3]
                + (meta ? "\r\nicy-metaint:" + METAINT : "") + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        byte[] pcm = Files.readAllBytes(new File(data, "tone.pcm").toPath());
        List<String> titles = Files.readAllLines(new File(data, "titles.txt").toPath(), StandardCharsets.UTF_8);
        byte[] block = new byte[METAINT];
        for (long sent = 0, n = 0; ; n++) {
            for (int i = 0; i < METAINT; i++, sent++) block[i] = pcm[(int) (sent % pcm.length)];
            out.write(block);
            if (meta) {
                byte[] text = ("StreamTitle='" + titles.get((int) (n / 2 % titles.size())) + "';StreamUrl='';").getBytes(StandardCharsets.UTF_8);
                int len = (text.length + 15) / 16;
                out.write(len);
                out.write(Arrays.copyOf(text, len * 16));
            }
            out.flush();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The tones whose artist and name hold every word of the query. */
    private byte[] ringBackTones(String query) throws IOException {
        List<String> found = new ArrayList<>();
        String[] words = query.toLowerCase(Locale.ROOT).trim().split("\\s+");
        for (String[] r : rows("rbt.tsv")) {
            String text = (r[3] + " " + r[2]).toLowerCase(Locale.ROOT);
            boolean all = !query.trim().isEmpty();
            for (String w : words) all &= text.contains(w);
            if (all) {
                found.add("{\"id\":" + quote(r[0]) + ",\"value\":" + quote(r[1]) + ",\"name\":" + quote(r[2]) + ",\"artist\":" + quote(r[3])
                        + ",\"rbtCode\":" + quote(r[4]) + ",\"rbtTBCode\":" + quote(r[5]) + "}");
            }
        }
        return ("[" + String.join(",", found) + "]").getBytes(StandardCharsets.UTF_8);
    }

    /** An inline VAST ad from vast.tsv (duration, startTime, skipTime, skipTime2, linkTxt, isClickable, BannerIsActive). */
    private byte[] vast() throws IOException {
        String[] ad = rows("vast.tsv").get(0);
        String base = url();
        StringBuilder tracking = new StringBuilder();
        for (String e : AD_EVENTS) tracking.append("<Tracking event=\"").append(e).append("\">").append(base).append("/t/").append(e).append("</Tracking>");
        String xml = "<VAST version=\"2.0\"><Ad id=\"1\"><InLine>"
                + "<Impression>" + base + "/t/impression</Impression>"
                + "<Creatives><Creative><Linear><Duration>" + ad[0] + "</Duration>"
                + "<TrackingEvents>" + tracking + "</TrackingEvents>"
                + "<VideoClicks><ClickThrough>" + base + "/click</ClickThrough></VideoClicks>"
                + "<MediaFiles><MediaFile id=\"1\" type=\"audio/mpeg\" delivery=\"progressive\">" + base + "/ad.mp3</MediaFile></MediaFiles>"
                + "<Icons><Icon><StaticResource creativeType=\"image/png\">" + base + "/banner.png</StaticResource></Icon></Icons>"
                + "</Linear></Creative></Creatives><Extensions>"
                + "<Extension type=\"startTime\">" + ad[1] + "</Extension>"
                + "<Extension type=\"skipTime\">" + ad[2] + "</Extension>"
                + "<Extension type=\"skipTime2\">" + ad[3] + "</Extension>"
                + "<Extension type=\"linkTxt\">" + ad[4] + "</Extension>"
                + "<Extension type=\"isClickable\">" + ad[5] + "</Extension>"
                + "<Extension type=\"BannerIsActive\">" + ad[6] + "</Extension>"
                + "<Extension type=\"skipAd\">" + base + "/t/skipAd</Extension>"
                + "<Extension type=\"addClick\">" + base + "/t/addClick</Extension>"
                + "</Extensions></InLine></Ad></VAST>";
        return xml.getBytes(StandardCharsets.UTF_8);
    }

    /** The promoted apps of promo.tsv in turn, one a request. */
    private byte[] promo() throws IOException {
        List<String[]> apps = rows("promo.tsv");
        String[] a = apps.get(promoCount.getAndIncrement() % apps.size());
        return ("{\"data\":{\"name\":" + quote(a[0]) + ",\"description\":" + quote(a[1]) + ",\"cost\":" + quote(a[2])
                + ",\"icon\":" + quote(url() + "/icons/" + a[3]) + ",\"pack\":" + quote(a[4]) + ",\"url\":" + quote(a[5]) + "}}")
                .getBytes(StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws Exception {
        StandInServer s = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090,
                new File(args.length > 1 ? args[1] : "stubs/server/data"));
        System.out.println("stand-in server at " + s.url());
        Thread.currentThread().join();
    }
}
