/*
 * Stand-in for the Shoutcast / media server that the track data names (http://localhost:8000/).
 * Run: java stubs/StreamServer.java [port] [folder]   (port 8000, folder stubs/media by default)
 * It binds the loopback address only and serves:
 *   /NAME    a file of the folder: the audio files (url tracks) and the .m3u/.pls lists (playlist tracks)
 *   /live    a live stream that loops the folder's .ogg files, paced at their bitrate
 *   /7.html  the Shoutcast status line, from this server's own state:
 *            listeners now, stream status, peak, max, unique, bitrate (kbps), the title playing
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;

public class StreamServer {
    static final int MAX_LISTENERS = 32;

    /** One looped audio file: its bytes, nominal bitrate (bits/s) and title tag. */
    static class Track {
        final byte[] data;
        final int bitrate;
        final String title;

        Track(File file) throws IOException {
            data = Files.readAllBytes(file.toPath());
            String text = new String(data, 0, Math.min(data.length, 8192), StandardCharsets.ISO_8859_1);
            int id = text.indexOf("\u0001vorbis");
            bitrate = id < 0 ? 0 : le32(data, id + 20);
            int t = text.toUpperCase().indexOf("TITLE=");
            String name = file.getName().replaceFirst("\\.[^.]*$", "");
            title = t < 4 ? name : new String(data, t + 6, le32(data, t - 4) - 6, StandardCharsets.UTF_8);
        }

        long durationMillis() {
            return bitrate > 0 ? data.length * 8000L / bitrate : 1000;
        }
    }

    static int le32(byte[] b, int i) {
        return (b[i] & 0xff) | (b[i + 1] & 0xff) << 8 | (b[i + 2] & 0xff) << 16 | (b[i + 3] & 0xff) << 24;
    }

    final File folder;
    final List<Track> loop = new ArrayList<>();
    final long start = System.currentTimeMillis();
    final Set<String> uniqueListeners = new HashSet<>();
    int listeners, peakListeners;

    StreamServer(File folder) throws IOException {
        this.folder = folder;
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".ogg"));
        java.util.Arrays.sort(files);
        for (File f : files) {
            loop.add(new Track(f));
        }
    }

    /** The index of the track the live stream plays now, on one clock shared by all listeners. */
    int playingIndex() {
        long total = 0;
        for (Track t : loop) {
            total += t.durationMillis();
        }
        long at = (System.currentTimeMillis() - start) % total;
        for (int i = 0; ; i++) {
            at -= loop.get(i).durationMillis();
            if (at < 0) {
                return i;
            }
        }
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/live")) {
                live(exchange);
            } else if (path.equals("/7.html")) {
                String line;
                synchronized (this) {
                    Track playing = loop.get(playingIndex());
                    line = listeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                            + uniqueListeners.size() + "," + playing.bitrate / 1000 + "," + playing.title;
                }
                send(exchange, 200, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
            } else {
                File file = new File(folder, path.substring(1));
                if (path.indexOf('/', 1) >= 0 || !file.isFile()) {
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
                }
            }
        } finally {
            exchange.close();
        }
    }

    static String contentType(String name) {
        if (name.endsWith(".m3u")) return "audio/x-mpegurl";
        if (name.endsWith(".pls")) return "audio/x-scpls";
        if (name.endsWith(".ogg")) return "audio/ogg";
        return "application/octet-stream";
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    /** Streams the loop from the track playing now until the listener goes away. */
    void live(HttpExchange exchange) throws IOException {
        int index;
        synchronized (this) {
            if (listeners >= MAX_LISTENERS) {
                send(exchange, 503, "text/plain", "Server full".getBytes(StandardCharsets.UTF_8));
                return;
            }
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
            index = playingIndex();
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            exchange.getResponseHeaders().set("icy-name", "StreamServer live loop");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            for (; ; index = (index + 1) % loop.size()) {
                Track track = loop.get(index);
                int chunk = Math.max(track.bitrate / 8 / 4, 512);
                for (int at = 0; at < track.data.length; at += chunk) {
                    out.write(track.data, at, Math.min(chunk, track.data.length - at));
                    out.flush();
                    Thread.sleep(250);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        File folder = new File(args.length > 1 ? args[1] : new File("stubs/media").isDirectory() ? "stubs/media" : "media");
        StreamServer server = new StreamServer(folder);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", server::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        System.out.println("StreamServer: http://localhost:" + port + "/ serving " + folder.getPath()
                + " (live loop of " + server.loop.size() + " tracks)");
    }
}
