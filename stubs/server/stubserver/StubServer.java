/*
 * Stand-in for every server the app talks to, in one process: the Xtream panel (Panel), the provider app API
 * (AppApi), the activation/licence server which always refuses (Licence), and the device portal, notifications
 * and app update (Portal). Every answer is computed from the request and the data file (stubs/data.json), with
 * the portal's devices and playlists kept in memory for the run.
 * Plain HTTP/1.1 on a ServerSocket bound to 127.0.0.1, one request per connection: the JDK's HttpServer reads
 * "//player_api.php" (which the app's LoadLogin sends) as an authority with an empty path and cannot route it.
 * Settings: port = -Dstub.port or args[0] (default 18080); data file = -Dstub.data or args[1] (default stubs/data.json).
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {
    public static final int DEFAULT_PORT = 18080;
    public static final String DEFAULT_DATA = "stubs/data.json";
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static JsonObject data;
    private static ServerSocket server;
    private static ExecutorService pool;

    private StubServer() {
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("stub.port", "" + DEFAULT_PORT));
        String dataPath = args.length > 1 ? args[1] : System.getProperty("stub.data", DEFAULT_DATA);
        System.out.println("Stub server on http://127.0.0.1:" + start(port, dataPath) + "/ with " + dataPath);
    }

    /** Binds the loopback port, waiting a moment for a just stopped server to free it. */
    public static ServerSocket bind(int port) throws IOException {
        ServerSocket bound = null;
        for (int tries = 0; bound == null; tries++) {
            ServerSocket attempt = new ServerSocket();
            attempt.setReuseAddress(true);
            try {
                attempt.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
                bound = attempt;
            } catch (java.net.BindException inUse) { // the port a stopped server held is freed a moment later
                if (tries == 50) throw inUse;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    throw inUse;
                }
            }
        }
        return bound;
    }

    /** Starts the server, or reloads its data when it already runs on that port; port 0 picks a free port. Returns the bound port. */
    public static synchronized int start(int port, String dataPath) throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(dataPath), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        Portal.load(data.getAsJsonObject("portal"));
        if (server != null && port != 0 && server.getLocalPort() == port) return port;
        stop();
        ServerSocket socket = bind(port);
        ExecutorService threads = Executors.newCachedThreadPool();
        threads.execute(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    threads.execute(() -> serve(client));
                } catch (IOException closed) {
                    return;
                }
            }
        });
        server = socket;
        pool = threads;
        return socket.getLocalPort();
    }

    public static synchronized void stop() {
        if (server == null) return;
        try {
            server.close();
        } catch (IOException ignored) {
            // already closed
        }
        pool.shutdownNow();
        server = null;
    }

    private static void serve(Socket client) {
        try (Socket c = client) {
            InputStream in = new BufferedInputStream(c.getInputStream());
            String[] line = readLine(in).split(" ");
            if (line.length < 2) return;
            Map<String, String> headers = new HashMap<>();
            for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
                int colon = h.indexOf(':');
                if (colon > 0) headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
            }
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            Reply reply;
            try {
                Req q = new Req(line[0], line[1], headers, new String(body, StandardCharsets.UTF_8), c.getLocalPort());
                reply = Panel.handle(q);
                if (reply == null) reply = AppApi.handle(q);
                if (reply == null) reply = Licence.handle(q);
                if (reply == null) reply = Portal.handle(q);
                if (reply == null) reply = Reply.json(404, message("Not found: /" + q.path));
            } catch (RuntimeException e) {
                reply = Reply.json(500, message(String.valueOf(e)));
            }
            OutputStream out = c.getOutputStream();
            out.write(("HTTP/1.1 " + reply.status + " " + reason(reply.status) + "\r\nContent-Type: " + reply.type
                    + "\r\nContent-Length: " + reply.body.length + "\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            if (!line[0].equals("HEAD")) out.write(reply.body);
            out.flush();
        } catch (IOException | RuntimeException e) {
            // the client went away or sent something that is not HTTP: nothing to answer
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) if (b != '\r') line.write(b);
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 422: return "Unprocessable Entity";
            default: return "Internal Server Error";
        }
    }

    static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o;
    }

    /** {"data":[page of items],"current_page","last_page","per_page","total"}; pages start at 1. */
    static JsonObject page(JsonArray items, String pageParam, String perPageKey) {
        int perPage = data.getAsJsonObject("app").get(perPageKey).getAsInt();
        int last = Math.max(1, (items.size() + perPage - 1) / perPage);
        int page = pageParam.matches("\\d+") ? Math.max(1, Integer.parseInt(pageParam)) : 1;
        JsonArray slice = new JsonArray();
        for (int i = (page - 1) * perPage; i < Math.min(items.size(), page * perPage); i++) slice.add(items.get(i));
        JsonObject o = new JsonObject();
        o.add("data", slice);
        o.addProperty("current_page", page);
        o.addProperty("last_page", last);
        o.addProperty("per_page", perPage);
        o.addProperty("total", items.size());
        return o;
    }

    /** A relative data value ("/x") becomes an absolute URL on this server; others are kept. */
    static String absolute(Req q, String value) {
        return value.startsWith("/") ? q.base + value.substring(1) : value;
    }

    /** One request: path without leading or repeated slashes, query + form parameters, the base URL from Host. */
    static final class Req {
        final String method;
        final String path;
        final String body;
        final String host;
        final String base;
        final Map<String, String> headers;
        final Map<String, String> params = new HashMap<>();

        Req(String method, String target, Map<String, String> headers, String body, int localPort) {
            this.method = method.toUpperCase();
            this.headers = headers;
            this.body = body;
            int query = target.indexOf('?');
            String rawPath = query < 0 ? target : target.substring(0, query);
            path = URLDecoder.decode(rawPath.replace("+", "%2B"), StandardCharsets.UTF_8).replaceAll("/+", "/").replaceAll("^/", "");
            String h = headers.get("host");
            host = h == null || h.isEmpty() ? "127.0.0.1:" + localPort : h;
            base = "http://" + host + "/";
            if (query >= 0) parse(target.substring(query + 1));
            if (!headers.getOrDefault("content-type", "").contains("json")) parse(body);
        }

        private void parse(String form) {
            if (form == null || form.isEmpty()) return;
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (pair.isEmpty()) continue;
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }

        String param(String name) {
            return params.getOrDefault(name, "").trim();
        }
    }

    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(int status, JsonElement json) {
            return text(status, "application/json; charset=utf-8", GSON.toJson(json));
        }

        static Reply text(int status, String type, String text) {
            return new Reply(status, type, text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
