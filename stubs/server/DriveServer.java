// Stands in for the Google Drive v2 server, which can't be reached here: files list, insert and
// update as the Drive client library sends them (resumable upload included), and the download of
// what it stores. Every request must carry a bearer token. Runs on this machine only.
package server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class DriveServer extends LocalServer {
    /** A stored file: its metadata as Drive gives it, and its bytes. */
    public static class StoredFile {
        public final JsonObject meta = new JsonObject();
        public byte[] bytes = new byte[0];
    }

    public final Map<String, StoredFile> files = new LinkedHashMap<String, StoredFile>();
    private final Map<String, JsonObject> mPending = new LinkedHashMap<String, JsonObject>();
    private int mNextId = 1;

    public DriveServer() throws IOException {
    }

    /** The root URL for the Drive client, ending in "/". */
    public String url() {
        return base() + "/";
    }

    @Override
    protected synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7) {
                reply(exchange, 401, "{\"error\":{\"code\":401,\"message\":\"Login Required\"}}");
                return;
            }
            String path = exchange.getRequestURI().getPath();
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            String method = exchange.getRequestMethod();
            byte[] body = read(exchange);
            if (method.equals("GET") && path.equals("/drive/v2/files")) {
                StringBuilder items = new StringBuilder();
                for (StoredFile f : files.values())
                    items.append(items.length() == 0 ? "" : ",").append(f.meta);
                reply(exchange, 200, "{\"kind\":\"drive#fileList\",\"items\":[" + items + "]}");
            } else if (method.equals("GET") && path.startsWith("/download/") && files.containsKey(path.substring(10))) {
                exchange.sendResponseHeaders(200, files.get(path.substring(10)).bytes.length);
                exchange.getResponseBody().write(files.get(path.substring(10)).bytes);
                exchange.close();
            } else if (path.startsWith("/upload/drive/v2/files") && query.contains("uploadType=resumable")) {
                // Starting a resumable upload: the metadata now, the bytes at the address returned.
                String id = path.length() > 23 ? path.substring(23) : null;
                if (id != null && !files.containsKey(id)) {
                    reply(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"File not found\"}}");
                    return;
                }
                JsonObject meta = body.length == 0 ? new JsonObject() : new JsonParser().parse(new String(body, "UTF-8")).getAsJsonObject();
                String session = "s" + (mNextId++);
                meta.addProperty("_target", id == null ? "" : id);
                mPending.put(session, meta);
                exchange.getResponseHeaders().add("Location", url() + "session/" + session);
                reply(exchange, 200, "");
            } else if (path.startsWith("/session/") && mPending.containsKey(path.substring(9))) {
                JsonObject meta = mPending.remove(path.substring(9));
                String id = meta.remove("_target").getAsString();
                StoredFile file = files.get(id);
                if (file == null) {
                    id = "f" + (mNextId++);
                    file = new StoredFile();
                    file.meta.addProperty("kind", "drive#file");
                    file.meta.addProperty("id", id);
                    JsonObject labels = new JsonObject();
                    labels.addProperty("trashed", false);
                    file.meta.add("labels", labels);
                    file.meta.addProperty("downloadUrl", url() + "download/" + id);
                    files.put(id, file);
                }
                for (Map.Entry<String, com.google.gson.JsonElement> e : meta.entrySet())
                    file.meta.add(e.getKey(), e.getValue());
                if (meta.has("title"))
                    file.meta.addProperty("originalFilename", meta.get("title").getAsString());
                store(file, body);
                reply(exchange, 200, file.meta.toString());
            } else {
                reply(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"Not Found\"}}");
            }
        } catch (Exception e) {
            reply(exchange, 500, "{\"error\":{\"code\":500,\"message\":\"" + e + "\"}}");
        }
    }

    /** Keeps the bytes, with their size and md5 checksum. */
    public static void store(StoredFile file, byte[] bytes) throws Exception {
        file.bytes = bytes;
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes))
            md5.append(String.format("%02x", b));
        file.meta.addProperty("md5Checksum", md5.toString());
        file.meta.addProperty("fileSize", Long.toString(bytes.length));
    }

    private static byte[] read(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        return read("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding")) ? new GZIPInputStream(in) : in);
    }

    private static void reply(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes("UTF-8");
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
