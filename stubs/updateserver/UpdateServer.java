package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * STAND-IN for the plugin update server that HFCache.updateServer_STG and updateServer_PRD name,
 * which can't be had here. Every answer is computed from a folder of plugin versions:
 *
 *   FOLDER/PLUGIN_ID/VERSION/...        a version's files; "x.js.encrypted" is x.js, encrypted
 *   FOLDER/APP_NAME.online              the ids of the app's online plugins, one a line
 *
 * It answers, on 127.0.0.1:PORT:
 *   POST /manifest.mf?appName=&isDiff=  body [{"pluginId","pluginVersion"}]: the plugins with a newer
 *                                       version, their files' MD5s and package url
 *   GET  /manifest.mf?appName=          the app's online plugins, with their webroots and files
 *   GET  /package/ID/VERSION.zip[?from=V]  the version's files zipped (with from: only those changed)
 *   GET  /web/ID/PATH                   the newest version's file
 *
 * Run: java stubs/updateserver/UpdateServer.java FOLDER PORT
 */
public class UpdateServer {

    private static final Pattern ASKED = Pattern.compile(
            "\"pluginId\"\\s*:\\s*\"([^\"]*)\"\\s*,\\s*\"pluginVersion\"\\s*:\\s*\"([^\"]*)\"");

    private final File root;

    private UpdateServer(File root) {
        this.root = root;
    }

    public static void main(String[] args) throws IOException {
        UpdateServer updateServer = new UpdateServer(new File(args[0]));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/", exchange -> {
            try {
                updateServer.handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("update server: http://127.0.0.1:" + args[1] + "/manifest.mf serving " + updateServer.root);
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        byte[] body;
        String type = "application/json";
        if (path.equals("/manifest.mf") && "POST".equals(exchange.getRequestMethod())) {
            String asked = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            body = check(asked, "true".equals(query.get("isDiff")), base);
        } else if (path.equals("/manifest.mf")) {
            body = online(query.get("appName"), base);
        } else if (path.startsWith("/package/") && path.endsWith(".zip")) {
            String[] parts = path.substring("/package/".length(), path.length() - ".zip".length()).split("/");
            body = zip(new File(new File(root, parts[0]), parts[1]), query.get("from") == null ? null
                    : new File(new File(root, parts[0]), query.get("from")));
            type = "application/zip";
        } else if (path.startsWith("/web/")) {
            String[] parts = path.substring("/web/".length()).split("/", 2);
            String version = newest(parts[0]);
            File file = version == null ? null : new File(new File(new File(root, parts[0]), version), parts[1]);
            if (file == null || !file.isFile() || parts[1].contains("..")) {
                send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            body = Files.readAllBytes(file.toPath());
            type = URLConnection.guessContentTypeFromName(file.getName());
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        send(exchange, 200, type == null ? "application/octet-stream" : type, body);
    }

    private byte[] check(String asked, boolean isDiff, String base) throws Exception {
        List<String> plugins = new ArrayList<>();
        Matcher matcher = ASKED.matcher(asked);
        while (matcher.find()) {
            String id = matcher.group(1);
            String version = newest(id);
            if (version == null || compare(version, matcher.group(2)) <= 0) {
                continue;
            }
            boolean incremental = isDiff && new File(new File(root, id), matcher.group(2)).isDirectory();
            String packageUrl = base + "/package/" + id + "/" + version + ".zip"
                    + (incremental ? "?from=" + matcher.group(2) : "");
            plugins.add(plugin(id, version, "\"incremental\":" + incremental + ",\"packageUrl\":\"" + packageUrl + "\""));
        }
        return manifest(plugins);
    }

    private byte[] online(String appName, String base) throws Exception {
        List<String> plugins = new ArrayList<>();
        File list = new File(root, appName + ".online");
        if (list.isFile()) {
            for (String id : Files.readAllLines(list.toPath())) {
                id = id.trim();
                String version = id.isEmpty() ? null : newest(id);
                if (version != null) {
                    plugins.add(plugin(id, version, "\"hostWebroot\":\"" + base + "/web/" + id + "/\""));
                }
            }
        }
        return manifest(plugins);
    }

    private static byte[] manifest(List<String> plugins) {
        return ("{\"plugins\":[" + String.join(",", plugins) + "]}").getBytes(StandardCharsets.UTF_8);
    }

    private String plugin(String id, String version, String more) throws Exception {
        StringBuilder files = new StringBuilder();
        for (Map.Entry<String, File> file : files(new File(new File(root, id), version)).entrySet()) {
            String name = file.getKey();
            boolean encrypted = name.endsWith(".encrypted");
            files.append(files.length() == 0 ? "" : ",")
                    .append('"').append(encrypted ? name.substring(0, name.indexOf(".encrypted")) : name)
                    .append("\":{\"md5\":\"").append(shortMd5(Files.readAllBytes(file.getValue().toPath())))
                    .append("\",\"encrypted\":").append(encrypted).append('}');
        }
        return "{\"pluginId\":\"" + id + "\",\"version\":\"" + version + "\"," + more + ",\"files\":{" + files + "}}";
    }

    /**
     * The files of a version, or with from only those that are new or changed since that version.
     */
    private static byte[] zip(File version, File from) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, File> file : files(version).entrySet()) {
                byte[] bytes = Files.readAllBytes(file.getValue().toPath());
                File old = from == null ? null : new File(from, file.getKey());
                if (old != null && old.isFile() && shortMd5(Files.readAllBytes(old.toPath())).equals(shortMd5(bytes))) {
                    continue;
                }
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(bytes);
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /**
     * The version's files by their path in it, as "js/app.js".
     */
    private static Map<String, File> files(File dir) {
        Map<String, File> files = new TreeMap<>();
        addFiles(dir, "", files);
        return files;
    }

    private static void addFiles(File dir, String prefix, Map<String, File> files) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    addFiles(child, prefix + child.getName() + "/", files);
                } else {
                    files.put(prefix + child.getName(), child);
                }
            }
        }
    }

    private String newest(String id) {
        String[] versions = new File(root, id).list();
        String newest = null;
        if (versions != null && !id.isEmpty() && !id.contains("..")) {
            for (String version : versions) {
                if (newest == null || compare(version, newest) > 0) {
                    newest = version;
                }
            }
        }
        return newest;
    }

    /**
     * Numeric where both versions are whole numbers, else by text.
     */
    private static int compare(String a, String b) {
        try {
            return Long.compare(Long.parseLong(a), Long.parseLong(b));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }

    /**
     * The MD5 in lower-case hex, its middle 16 characters, as the library's manifests give it.
     */
    private static String shortMd5(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.substring(8, 24);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
