// Stand-in for the servers the app calls: the station list, the radio streams and the three cover
// lookups (Deezer, iTunes, Discogs), served on this machine from the files in stubs/server.
// Started by the start and by the tests.
package com.mivazo.radio.radios93fm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

public final class StandInServer {
    /** The port that R.string.stations_url names. */
    public static final int PORT = 18093;
    /** Audio bytes between two title blocks: one second of the 64 kbit/s tone. */
    static final int META_INT = 8000;
    /** Title blocks sent before the stream moves to the next title of the playlist. */
    static final int BLOCKS_PER_TITLE = 2;
    static final Path DIR = Paths.get("stubs", "server");
    private static final String STATIONS = "stand-in.stations";

    /** The https hosts that the app calls, and where this server answers for them. */
    static final Map<String, String> HOSTS = Map.of(
            "api.deezer.com", "/deezer", "itunes.apple.com", "/itunes", "www.discogs.com", "/discogs");

    private StandInServer() {}

    /**
     * Makes /stations.txt answer with the file, or go unanswered (null), as an unreachable server.
     * Kept in a system property, so that the one server of this process sees it whichever
     * Robolectric sandbox set it.
     */
    public static void serveStations(Path file) {
        System.setProperty(STATIONS, file == null ? "" : file.toString());
    }

    /**
     * Serves on PORT and sends https requests for HOSTS here; any other https host is unreachable,
     * as the internet is here.
     */
    public static synchronized void start() {
        try {
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    String prefix = HOSTS.get(url.getHost());
                    if (prefix == null) throw new IOException("No network to " + url.getHost());
                    return new URL("http://localhost:" + PORT + prefix + url.getFile()).openConnection();
                }
            });
        } catch (Error e) {
            // Already installed in this process.
        }
        try {
            ServerSocket server = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
            daemon(() -> {
                while (true) {
                    try {
                        Socket socket = server.accept();
                        daemon(() -> serve(socket));
                    } catch (IOException e) {
                        return;
                    }
                }
            });
        } catch (BindException e) {
            // Already serving in this process.
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "stand-in server");
        thread.setDaemon(true);
        thread.start();
    }

    private static void serve(Socket socket) {
        try (Socket s = socket; OutputStream out = s.getOutputStream()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] request = in.readLine().split(" ");
            boolean icy = false;
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                icy |= line.toLowerCase().replace(" ", "").equals("icy-metadata:1");
            }
            String path = request[1].split("\\?")[0];
            String query = URLDecoder.decode(request[1].replaceFirst("^[^?]*\\??", "")
                    .replaceFirst(".*\\b(q|term)=", "").split("&")[0], StandardCharsets.UTF_8);
            Path cover = DIR.resolve("covers").resolve(path.replaceFirst("^/cover/", "").replace("/500x500bb", ""));
            String json = null;
            if (path.equals("/stations.txt")) {
                send(out, "200 OK", "text/plain; charset=utf-8", Files.readAllBytes(Paths.get(System.getProperty(STATIONS, DIR.resolve("stations.txt").toString()))));
            } else if (path.startsWith("/stream/")) {
                stream(out, icy);
            } else if (path.startsWith("/cover/") && Files.isRegularFile(cover)) {
                send(out, "200 OK", "image/png", Files.readAllBytes(cover));
            } else if (path.equals("/deezer/2.0/search/album")) {
                json = "{\"data\":[" + lookUp("deezer", query, "{\"cover_big\":\"%s.png\"}") + "]}";
            } else if (path.equals("/itunes/search")) {
                json = "{\"results\":[" + lookUp("itunes", query, "{\"artworkUrl100\":\"%s/100x100bb.png\"}") + "]}";
            } else if (path.equals("/discogs/search/ac")) {
                json = "[" + lookUp("discogs", query, "{\"uri\":\"/release/%2$s\"}") + "]";
            } else if (path.startsWith("/discogs/release/")) {
                send(out, "200 OK", "text/html", ("<html><head><meta property=\"og:image\" content=\"http://localhost:" + PORT
                        + "/cover/" + path.substring(17) + ".png\" /></head></html>").getBytes(StandardCharsets.UTF_8));
            } else {
                send(out, "404 Not Found", "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
            if (json != null) send(out, "200 OK", "application/json", json.getBytes(StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            // The client went away.
        }
    }

    /**
     * The catalogue's albums that the service knows and whose artist and title hold every word of
     * the query, each written with format (%1$s the cover's address, %2$s its name), joined by commas.
     */
    private static String lookUp(String service, String query, String format) throws IOException {
        List<String> words = Arrays.asList(query.toLowerCase().split("\\s+"));
        return Files.readAllLines(DIR.resolve("catalogue.txt"), StandardCharsets.UTF_8).stream()
                .map(line -> line.split("\\|"))
                .filter(album -> Arrays.asList(album[1].split(" ")).contains(service) && !query.isBlank()
                        && Arrays.asList((album[2] + " " + album[3]).toLowerCase().split("\\s+")).containsAll(words))
                .map(album -> String.format(format, "http://localhost:" + PORT + "/cover/" + album[0], album[0]))
                .collect(Collectors.joining(","));
    }

    static void send(OutputStream out, String status, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
    }

    /**
     * The tone, looped without end. With icy, every META_INT audio bytes a block of one length
     * byte L and L*16 bytes of StreamTitle='...'; padded with zeros, the title taken in turn from
     * the playlist. The header is written in lower case, as players read it.
     */
    private static void stream(OutputStream out, boolean icy) throws IOException {
        byte[] audio = Files.readAllBytes(DIR.resolve("tone.mp3"));
        List<String> titles = Files.readAllLines(DIR.resolve("playlist.txt"), StandardCharsets.UTF_8);
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\n" + (icy ? "icy-metaint: " + META_INT + "\r\n" : "")
                + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        int position = 0;
        for (int block = 0; ; block++) {
            for (int left = icy ? META_INT : audio.length; left > 0; ) {
                int n = Math.min(left, audio.length - position);
                out.write(audio, position, n);
                position = (position + n) % audio.length;
                left -= n;
            }
            if (icy) {
                byte[] text = ("StreamTitle='" + titles.get(block / BLOCKS_PER_TITLE % titles.size()) + "';")
                        .getBytes(StandardCharsets.UTF_8);
                byte[] meta = new byte[1 + (text.length + 15) / 16 * 16];
                meta[0] = (byte) ((meta.length - 1) / 16);
                System.arraycopy(text, 0, meta, 1, text.length);
                out.write(meta);
            }
        }
    }
}
