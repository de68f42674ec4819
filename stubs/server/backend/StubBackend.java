/*
 * Stand-in for the app's backend servers, which can't be had: a small HTTP server on this
 * machine that computes every answer from the data in stubs/server/data. The app's fixed hosts
 * reach it through the JVM's http.proxyHost and http.proxyPort settings, which start() sets.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves the album and photo requests from a single JSON object that start() reads once from
 * backend.json, on a server bound to the loopback address at a port the system picks. answer()
 * splits the query string and picks a reply by exact path: the ad id object, the album list in one
 * of two field layouts, or a photo slice in one of two layouts. Any other path is matched as a
 * photo, thumb or cover image, and its PNG is picked by the album's colour list. A missing album,
 * index or path gives 404, while a JSON or number error gives 400.
 */
public class StubBackend {
    private static final File DATA = new File("stubs/server/data");
    private static final Pattern PHOTO = Pattern.compile("/(photos|thumbs)/([^/]+)/(\\d+)\\.png");
    private static final Pattern COVER = Pattern.compile("/(?:covers/([^/]+)\\.png|data/cover/([^/]+)\\.jpg)");
    private static HttpServer server;

    /** Starts the server once, and points the JVM's HTTP proxy settings at it. */
    public static synchronized void start() throws IOException, JSONException {
        if (server == null) {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(DATA, "backend.json").toPath()),
                    StandardCharsets.UTF_8));
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> answer(exchange, data));
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        System.setProperty("http.proxyHost", server.getAddress().getAddress().getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    private static void answer(HttpExchange exchange, JSONObject data) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        Map<String, String> query = new HashMap<>();
        if (uri.getQuery() != null) {
            for (String pair : uri.getQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
        }
        try {
            JSONArray albums = data.getJSONArray("albums");
            switch (path) {
                case "/admin/api/adid/":
                    json(exchange, data.getJSONObject("adid").toString());
                    return;
                case "/admin/api/albums/":
                case "/api_album.php":
                    json(exchange, albums(albums, path.equals("/api_album.php")));
                    return;
                case "/admin/api/photos/":
                    json(exchange, new JSONObject().put("status", "ok").put("photos",
                            photos(find(albums, query.get("album")), query, false)).toString());
                    return;
                case "/api_photo.php":
                    json(exchange, photos(find(albums, query.get("aid")), query, true).toString());
                    return;
                default:
                    image(exchange, albums, path);
            }
        } catch (JSONException | NumberFormatException e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
        }
    }

    private static String albums(JSONArray albums, boolean china) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < albums.length(); i++) {
            JSONObject album = albums.getJSONObject(i);
            list.put(china
                    ? new JSONObject().put("id", album.getString("id")).put("desc", album.getString("description"))
                            .put("photocount", album.getInt("photocount"))
                    : new JSONObject().put("name", album.getString("name"))
                            .put("description", album.getString("description"))
                            .put("photocount", album.getInt("photocount"))
                            .put("cover_url", "covers/" + album.getString("name") + ".png"));
        }
        return new JSONObject().put("status", "ok").put("albums", list).toString();
    }

    /** The slice [start, start + count) of the album's photos; none for an unknown album. */
    private static JSONArray photos(JSONObject album, Map<String, String> query, boolean china) throws JSONException {
        JSONArray photos = new JSONArray();
        if (album == null) {
            return photos;
        }
        String key = album.getString(china ? "id" : "name");
        int start = Integer.parseInt(query.get("start"));
        int end = Math.min(album.getInt("photocount"), start + Integer.parseInt(query.get("count")));
        for (int i = start; i < end; i++) {
            String thumb = "thumbs/" + key + "/" + i + ".png";
            String full = "photos/" + key + "/" + i + ".png";
            photos.put(china ? new JSONObject().put("thumb", thumb).put("path", full)
                    : new JSONObject().put("thumb_url", "/" + thumb).put("url", "/" + full));
        }
        return photos;
    }

    /** A photo's image takes the album's colours in turn; a cover takes the first. */
    private static void image(HttpExchange exchange, JSONArray albums, String path) throws IOException, JSONException {
        File file = null;
        Matcher photo = PHOTO.matcher(path);
        Matcher cover = COVER.matcher(path);
        if (photo.matches()) {
            JSONObject album = find(albums, photo.group(2));
            int index = Integer.parseInt(photo.group(3));
            if (album != null && index < album.getInt("photocount")) {
                JSONArray colours = album.getJSONArray("colours");
                file = new File(DATA, (photo.group(1).equals("photos") ? "full/" : "thumbs/")
                        + colours.getString(index % colours.length()) + ".png");
            }
        } else if (cover.matches()) {
            JSONObject album = find(albums, cover.group(1) != null ? cover.group(1) : cover.group(2));
            if (album != null) {
                file = new File(DATA, "thumbs/" + album.getJSONArray("colours").getString(0) + ".png");
            }
        }
        if (file == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        send(exchange, "image/png", Files.readAllBytes(file.toPath()));
    }

    private static void json(HttpExchange exchange, String body) throws IOException {
        send(exchange, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    /** The album with this name or id, or null. */
    private static JSONObject find(JSONArray albums, String key) throws JSONException {
        for (int i = 0; i < albums.length(); i++) {
            JSONObject album = albums.getJSONObject(i);
            if (album.getString("name").equals(key) || album.getString("id").equals(key)) {
                return album;
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
