/*
 * Backend stub server: a small working replacement for the wallpaper backend, which cannot be had.
 * It serves the contract the app's own callers use, from a data folder:
 *   POST /api/get_wallpapers.php (form fields count, source, start, id) answers the slice
 *     [start, start+count) of the catalogue <data>/<source>.txt as
 *     {"wallpapers":[...], "path":"http://appstore.example/wallpapers/", "more":<bool>};
 *     an unknown source, a missing field or a bad number is a 400.
 *     A catalogue line is "image <package> <image>" or "link <thumbnail URL> <URL>".
 *   The three .php pages give a plain HTML page; any other GET serves the file under
 *     <data> (repeated slashes count as one), 404 if absent.
 * It listens on 127.0.0.1:80; stubs/hosts points the app's hosts here.
 * Run alone: java stubs/server/backend/StubServer.java [data folder, default stubs/data]
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class StubServer {
    public static final int PORT = 80;
    private static final String PATH = "http://appstore.example/wallpapers/";
    private static final List<String> PAGES = List.of("/wallpaper_home_ad.php", "/wallpaper_discover.php",
            "/wallpaper_page.php");

    private final File mDataDir;
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer mServer;

    public StubServer(File dataDir) {
        mDataDir = dataDir;
    }

    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(new File(args.length > 0 ? args[0] : "stubs/data"));
        server.start();
        System.out.println("Stub server on 127.0.0.1:" + PORT + ", data " + server.mDataDir);
    }

    public void start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        mServer.setExecutor(Executors.newFixedThreadPool(4));
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Every request received, in order, as "METHOD URI body". */
    public List<String> requests() {
        synchronized (mRequests) {
            return new ArrayList<String>(mRequests);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            mRequests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + body);
            if (ex.getRequestMethod().equals("POST") && path.equals("/api/get_wallpapers.php")) {
                wallpapers(ex, form(body));
            } else if (PAGES.contains(path)) {
                send(ex, 200, "text/html", "<html><body><p>" + path.substring(1) + "</p></body></html>");
            } else if (!ex.getRequestMethod().equals("GET")) {
                send(ex, 405, "text/plain", "method not allowed");
            } else {
                file(ex, path);
            }
        } finally {
            ex.close();
        }
    }

    private void wallpapers(HttpExchange ex, Map<String, String> form) throws IOException {
        String source = form.getOrDefault("source", "");
        File catalogue = new File(mDataDir, source + ".txt");
        int start, count;
        try {
            start = Integer.parseInt(form.get("start"));
            count = Integer.parseInt(form.get("count"));
        } catch (NumberFormatException e) {
            send(ex, 400, "text/plain", "start and count must be numbers");
            return;
        }
        if (!form.containsKey("id") || !source.matches("\\w+") || !catalogue.isFile()
                || start < 0 || count < 0) {
            send(ex, 400, "text/plain", "bad request");
            return;
        }
        List<String> items = new ArrayList<String>();
        for (String line : Files.readAllLines(catalogue.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 3 && f[0].equals("image")) {
                items.add("{\"type\":\"image\",\"package\":" + quote(f[1]) + ",\"image\":" + quote(f[2]) + "}");
            } else if (f.length == 3 && f[0].equals("link")) {
                items.add("{\"type\":\"link\",\"image\":" + quote(f[1]) + ",\"url\":" + quote(f[2]) + "}");
            }
        }
        int end = (int) Math.min((long) start + count, items.size());
        List<String> slice = start < end ? items.subList(start, end) : List.<String>of();
        send(ex, 200, "application/json", "{\"wallpapers\":[" + String.join(",", slice) + "],\"path\":"
                + quote(PATH) + ",\"more\":" + (end < items.size()) + "}");
    }

    private void file(HttpExchange ex, String path) throws IOException {
        File f = new File(mDataDir, path);
        if (path.contains("..") || !f.isFile()) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        String type = path.endsWith(".png") ? "image/png" : path.endsWith(".html") ? "text/html"
                : "application/octet-stream";
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, f.length());
        try (InputStream in = Files.newInputStream(f.toPath()); OutputStream out = ex.getResponseBody()) {
            in.transferTo(out);
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new LinkedHashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, data.length);
        ex.getResponseBody().write(data);
    }
}
