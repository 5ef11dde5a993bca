/*
 * StreamHost: a stand-in for the stations' stream hosts (their Shoutcast servers and file hosts),
 * run on this machine. It uses only the JDK and generates everything it serves; nothing is fetched.
 *
 *     java stubs/streamhost/StreamHost.java [port]        (default port 8000, bound to 127.0.0.1)
 *
 * For each station (the twenty activity names, e.g. Radio115009):
 *     /<station>/stream        the live stream: endless silent MPEG audio (32 kbit/s, 32 kHz, mono)
 *                              with ICY headers, paced at its playing speed
 *     /<station>/7.html        its Shoutcast status page: "current,status,peak,max,unique,bitrate,
 *                              song", where current counts the open stream connections, peak the
 *                              most at once, unique their distinct client addresses
 *     /<station>/track1.mp3    short silent MP3 files with ID3 tags (title, artist, album, year)
 *     /<station>/track2.mp3
 *     /<station>/playlist.m3u  an M3U list of the stream (#EXTINF:-1) and the two files
 * Anything else answers 404.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StreamHost {
    static final String[] STATIONS = {
        "Radio115009", "Radio115024", "Radio115025", "Radio115030", "Radio115035", "Radio115066",
        "Radio171543", "Radio258856", "Radio258859",
        "Shoutcastradio_1581862066_5691b29c56", "Shoutcastradio_1581862129_65878d1bbe",
        "Shoutcastradio_1581862193_bec14c72c6", "Shoutcastradio_1581862251_25370cc99f",
        "Shoutcastradio_1581862371_d382bbe477", "Shoutcastradio_1581862460_a3700520d0",
        "Shoutcastradio_1581862549_2083248e76", "Shoutcastradio_1581862673_d6d1acec0d",
        "Shoutcastradio_1581862970_0a3d49ad30", "Shoutcastradio_1581863098_303f9fe121",
        "Shoutcastradio_1581863147_cfbec9b82b"};
    public static final int MAX_LISTENERS = 100;
    public static final int BITRATE = 32;
    /** One MPEG-1 Layer III frame (32 kbit/s, 32 kHz, mono, 36 ms): a header, then zeros, which play as silence. */
    static final byte[] FRAME = new byte[144];
    static final int FRAME_MILLIS = 36;

    static {
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x18;
        FRAME[3] = (byte) 0xC0;
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, Station> stations = new HashMap<>();

    /** Port 0 takes a free one. */
    public StreamHost(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        for (String name : STATIONS) {
            stations.put(name, new Station(name));
        }
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public static void main(String[] args) throws IOException {
        StreamHost host = new StreamHost(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
        host.start();
        System.out.println("StreamHost: http://127.0.0.1:" + host.port() + "/<station>/playlist.m3u");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        Station station = path.length == 3 ? stations.get(path[1]) : null;
        try {
            switch (station == null ? "" : path[2]) {
                case "stream":
                    station.stream(exchange);
                    break;
                case "7.html":
                    send(exchange, "text/html", station.status().getBytes(StandardCharsets.UTF_8));
                    break;
                case "playlist.m3u":
                    send(exchange, "audio/x-mpegurl", station.m3u().getBytes(StandardCharsets.UTF_8));
                    break;
                case "track1.mp3":
                case "track2.mp3":
                    send(exchange, "audio/mpeg", station.track(path[2].substring(5, 6)));
                    break;
                default:
                    exchange.sendResponseHeaders(404, -1);
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    static final class Station {
        final String name;
        /** Open stream connections by client address. */
        final Map<String, Integer> listeners = new HashMap<>();
        int current;
        int peak;

        Station(String name) {
            this.name = name;
        }

        String song() {
            return name + " - Silence, live";
        }

        synchronized String status() {
            // The status field is always 1. A real Shoutcast server reports 0 there while no
            // source feeds the stream.
            return "<html><body>" + current + ",1," + peak + "," + MAX_LISTENERS + "," + listeners.size()
                    + "," + BITRATE + "," + song() + "</body></html>";
        }

        synchronized void join(String address) {
            listeners.merge(address, 1, Integer::sum);
            peak = Math.max(peak, ++current);
        }

        synchronized void leave(String address) {
            listeners.computeIfPresent(address, (a, n) -> n > 1 ? n - 1 : null);
            current--;
        }

        /** Sends silent frames at playing speed until the listener goes. */
        void stream(HttpExchange exchange) throws IOException {
            // No icy-metaint header is sent and no titles are put into the stream, even when a
            // client asks with Icy-MetaData: 1. A Shoutcast server does both.
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-name", name);
            exchange.getResponseHeaders().set("icy-genre", "Silence");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            exchange.getResponseHeaders().set("icy-pub", "0");
            String address = exchange.getRemoteAddress().getAddress().getHostAddress();
            join(address);
            try {
                exchange.sendResponseHeaders(200, 0);
                OutputStream out = exchange.getResponseBody();
                while (true) {
                    out.write(FRAME);
                    out.flush();
                    Thread.sleep(FRAME_MILLIS);
                }
            } catch (IOException | InterruptedException e) {
                // the listener went, or the host stops
            } finally {
                leave(address);
            }
        }

        String m3u() {
            return "#EXTM3U\n#EXTINF:-1," + song() + "\nstream\n"
                    + "#EXTINF:2,Track 1\ntrack1.mp3\n#EXTINF:2,Track 2\ntrack2.mp3\n";
        }

        /** Two seconds of silence after an ID3v2.3 tag. */
        byte[] track(String number) throws IOException {
            ByteArrayOutputStream frames = new ByteArrayOutputStream();
            frames.write(id3Frame("TIT2", "Track " + number));
            frames.write(id3Frame("TPE1", "StreamHost"));
            frames.write(id3Frame("TALB", name));
            frames.write(id3Frame("TYER", "2020"));
            int size = frames.size();
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            file.write(new byte[]{'I', 'D', '3', 3, 0, 0,
                (byte) (size >> 21 & 0x7F), (byte) (size >> 14 & 0x7F), (byte) (size >> 7 & 0x7F), (byte) (size & 0x7F)});
            frames.writeTo(file);
            for (int i = 0; i < 2000 / FRAME_MILLIS; i++) {
                file.write(FRAME);
            }
            return file.toByteArray();
        }

        /** A text frame, ISO-8859-1. */
        private static byte[] id3Frame(String id, String text) {
            byte[] value = text.getBytes(StandardCharsets.ISO_8859_1);
            int size = value.length + 1;
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.writeBytes(id.getBytes(StandardCharsets.ISO_8859_1));
            frame.writeBytes(new byte[]{(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0, 0});
            frame.writeBytes(value);
            return frame.toByteArray();
        }
    }
}
