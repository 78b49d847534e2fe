// Stand-in for the provider's API server (not part of the app). A small HTTP server on a
// loopback port: the one JSON endpoint DownloadManagerThread posts to, and the media its replies
// point at. Point the app at it with MySettings "api_url" = apiUrl().
//
//   POST /interfaces/mobile_interface.json   {"actionName": …} -> JSON reply (see Actions)
//   GET  /stream/<station>                   redirect to the same path on the stream port: endless PCM
//                                            WAV tone; ICY titles with Icy-MetaData: 1
//   GET  /episode/<podcast>/<n>.wav          short WAV file
//   GET  /recording/<id>.wav                 short WAV file of a finished cloud recording
//   GET  /rss/<podcast>.xml                  RSS feed (41-43 are listed podcasts, 44 is only in its feed)
//   GET  /logo/…, /bilder/…                  16 x 16 PNG
//   GET  /homepage/<station>                 small HTML page
//   GET  /ping.html                          200 (for the app's stream-on ping, if pointed here)
//
// Uses org.json from android-all: the server runs inside the Robolectric test JVM.
package apistandin;

import apistandin.Catalogue.Broadcast;
import apistandin.Catalogue.Podcast;
import apistandin.Catalogue.Station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class ApiServer {

    public static final String PATH = "/interfaces/mobile_interface.json";

    private final HttpServer http;
    private final ServerSocket streams;
    private final ExecutorService pool;
    private final String base;
    private final Catalogue catalogue;
    private final Actions actions;
    private final List<JSONObject> received = new ArrayList<>();
    private final Map<String, JSONObject> answers = new HashMap<>();
    private volatile boolean running = true;
    private volatile String failing = "";
    /** Episode files break off halfway, as when the connection drops during a download. */
    private volatile boolean breakDownloads;
    /** The first server's ports; later ones in this JVM take them again, as a provider's server keeps its addresses. */
    private static int apiPort, streamPort;

    private ApiServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), apiPort), 0);
        apiPort = http.getAddress().getPort();
        base = "http://127.0.0.1:" + apiPort;
        catalogue = new Catalogue(base);
        actions = new Actions(catalogue, base);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-standin");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        streams = new ServerSocket(streamPort, 50, InetAddress.getByName("127.0.0.1"));
        streamPort = streams.getLocalPort();
        pool.execute(this::acceptStreams);
    }

    /** Starts a server on 127.0.0.1: the first on ephemeral ports, later ones on the same ports. */
    public static ApiServer start() throws IOException {
        return new ApiServer();
    }

    public void stop() {
        running = false;
        http.stop(0);
        try {
            streams.close();
        } catch (IOException e) {
            // closed already
        }
        pool.shutdownNow();
    }

    /** e.g. http://127.0.0.1:41234 */
    public String baseUrl() {
        return base;
    }

    /** The value for MySettings "api_url". */
    public String apiUrl() {
        return base + PATH;
    }

    /** Makes a client Plus (or not); only a test's own call does this, every client starts not-Plus. */
    public void setPlus(String clientId, boolean plus) {
        actions.user(clientId).plus = plus;
    }

    /** Makes pages at most this many rows long (0: as many as asked), so that paging shows with the small catalogue. */
    public void limitPage(int rows) {
        actions.pageLimit = rows;
    }

    /** Answers every later request with this actionName with this reply (null: from the catalogue again). */
    public void answer(String actionName, JSONObject reply) {
        synchronized (answers) {
            answers.put(actionName, reply);
        }
    }

    /** Answers this action with an error page instead of JSON, as an overloaded server does. */
    public void failAction(String actionName) {
        failing = actionName;
    }

    /** Makes episode downloads break off halfway (or whole again). */
    public void breakDownloads(boolean broken) {
        breakDownloads = broken;
    }

    /** The requests received so far with this actionName (the JSON bodies, in order). */
    public List<JSONObject> received(String actionName) {
        List<JSONObject> list = new ArrayList<>();
        synchronized (received) {
            for (JSONObject q : received)
                if (actionName.equals(q.optString("actionName")))
                    list.add(q);
        }
        return list;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String[] part = path.split("/");
            String last = part.length > 0 ? part[part.length - 1].replaceAll("\\..*", "") : "";
            if (path.equals(PATH) && ex.getRequestMethod().equals("POST")) {
                JSONObject q = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                synchronized (received) {
                    received.add(q);
                }
                JSONObject reply;
                synchronized (answers) {
                    reply = answers.get(q.optString("actionName"));
                }
                if (failing.equals(q.optString("actionName")))
                    send(ex, 502, "text/html", "<html><body>502 Bad Gateway</body></html>".getBytes(StandardCharsets.UTF_8));
                else
                    send(ex, 200, "application/json; charset=utf-8", (reply != null ? reply : actions.handle(q)).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/stream/") && Catalogue.station(number(last)) != null) {
                ex.getResponseHeaders().set("Location", "http://127.0.0.1:" + streams.getLocalPort() + path);
                send(ex, 302, "text/plain", new byte[0]);
            } else if (path.startsWith("/episode/") && part.length == 4 && catalogue.podcast(number(part[2])) != null) {
                byte[] file = Media.file(300 + 20 * number(last));
                if (breakDownloads) {
                    // the full length announced, half of it sent, then the connection closes
                    ex.getResponseHeaders().set("Content-Type", "audio/wav");
                    ex.sendResponseHeaders(200, file.length);
                    ex.getResponseBody().write(file, 0, file.length / 2);
                    ex.getResponseBody().flush();
                    throw new IOException("connection dropped");
                }
                send(ex, 200, "audio/wav", file);
            } else if (path.startsWith("/recording/") && actions.recordingDone(number(last))) {
                send(ex, 200, "audio/wav", Media.file(440));
            } else if (path.startsWith("/rss/") && catalogue.podcast(number(last)) != null) {
                Podcast p = catalogue.podcast(number(last));
                send(ex, 200, "application/rss+xml; charset=utf-8", Media.rss(p).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/logo/") || path.startsWith("/bilder/")) {
                send(ex, 200, "image/png", Media.png(0x404040 | (path.hashCode() & 0xbfbfbf)));
            } else if (path.startsWith("/homepage/") && Catalogue.station(number(last)) != null) {
                Station s = Catalogue.station(number(last));
                String html = "<html><body><h1>" + Media.escape(s.name) + "</h1><p>" + Media.escape(s.city) + "</p></body></html>";
                send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/ping.html")) {
                send(ex, 200, "text/html", "<html><body>ok</body></html>".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            try {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // the client has gone
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    /**
     * Station streams come from a port of their own, written by hand: HttpServer capitalises header
     * names ("Icy-metaint"), while ICY servers send them in lower case, the player looks them up in
     * lower case, and the JDK's HttpURLConnection (the app's under Robolectric; Android's ignores
     * case) keeps the case that was sent.
     */
    private void acceptStreams() {
        while (running) {
            try {
                Socket c = streams.accept();
                pool.execute(() -> {
                    try (c) {
                        stream(c);
                    } catch (Exception e) {
                        // the player has gone
                    }
                });
            } catch (IOException e) {
                return;
            }
        }
    }

    /** An endless WAV: header with a huge data length, then the station's tone, at real time after a 5 s head start. */
    private void stream(Socket c) throws IOException, InterruptedException {
        BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
        String[] part = in.readLine().split(" ")[1].split("/");
        Station s = Catalogue.station(number(part[part.length - 1]));
        boolean icy = false;
        for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine())
            icy |= h.toLowerCase().replace(" ", "").equals("icy-metadata:1");
        OutputStream out = c.getOutputStream();
        if (s == null) {
            out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            return;
        }
        out.write(("HTTP/1.0 200 OK\r\ncontent-type: audio/wav\r\nicy-name: " + s.name
                + (icy ? "\r\nicy-metaint: " + Media.METAINT : "") + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        byte[] second = Media.second(220 + 55 * Catalogue.STATIONS.indexOf(s));
        byte[] header = Media.wavHeader(0x7fff0000);
        // the header counts towards the first metadata interval
        int left = Media.METAINT - header.length;
        out.write(header);
        long started = System.currentTimeMillis();
        for (long n = 0; running; n++) {
            out.write(second, 0, icy ? left : second.length);
            if (icy) {
                Broadcast now = Catalogue.current(s);
                out.write(Media.icyBlock(now != null ? now.name : s.name));
                out.write(second, left, second.length - left);
            }
            out.flush();
            long ahead = (n - 5) * 1000 - (System.currentTimeMillis() - started);
            if (ahead > 0)
                Thread.sleep(ahead);
        }
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
