/*
 * Stands in for update.example, the software update server: it answers SoftwareChecker's question
 * whether a newer version of a package exists, and serves the files (APKs) that its answers and the
 * app's contents point at, and their folder as a page of links. State is kept in memory: what a
 * test or the start command publishes, and the files of the catalogue.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public final class UpdateService implements StubServer.Service {
    public static final String HOST = "update.example";
    private static final String FILES = "/software/files/";

    /** Package name -> its newest release. */
    private static final Map<String, Release> releases = new ConcurrentHashMap<>();
    /** File name -> its bytes. */
    private static final Map<String, byte[]> files = new ConcurrentHashMap<>();

    private static final class Release {
        final int version;
        final String description;
        final String file;

        Release(int version, String description, String file) {
            this.version = version;
            this.description = description;
            this.file = file;
        }
    }

    /** Holds the files of stubs/catalog.json ("files": {name: size in bytes}) that its contents point at. */
    public UpdateService() {
        try {
            JSONObject f = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/catalog.json")), StandardCharsets.UTF_8)).getJSONObject("files");
            for (java.util.Iterator<String> it = f.keys(); it.hasNext(); ) {
                String name = it.next();
                putFile(name, new byte[f.getInt(name)]);
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Holds a release of a package with its APK; returns the APK's http URL. */
    public static String publish(String pkg, int versionCode, String description, byte[] apk) {
        String name = pkg + "-" + versionCode + ".apk";
        releases.put(pkg, new Release(versionCode, description, name));
        return putFile(name, apk);
    }

    /** Holds a file for download; returns its http URL. */
    public static String putFile(String name, byte[] data) {
        files.put(name, data);
        return "http://" + HOST + FILES + name;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/software/api/check")) {
            check(ex);
        } else if (path.equals(FILES)) {
            // The folder: a page with a link to each file.
            StringBuilder page = new StringBuilder("<html><body>");
            for (String name : new TreeSet<>(files.keySet())) {
                page.append("<a href=\"").append(name).append("\">").append(name).append("</a><br>");
            }
            StubServer.reply(ex, 200, "text/html; charset=utf-8", page.append("</body></html>").toString());
        } else if (path.startsWith(FILES) && files.containsKey(path.substring(FILES.length()))) {
            String name = path.substring(FILES.length());
            String type = name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
            StubServer.reply(ex, 200, type, files.get(name));
        } else {
            StubServer.reply(ex, 404, "text/plain", "not found: " + path);
        }
    }

    /** status 200 with the newer release's url, or status 204 when the caller's version is newest. */
    private void check(HttpExchange ex) throws IOException {
        Map<String, List<String>> p = StubServer.params(ex);
        String pkg = StubServer.param(p, "identifier");
        String version = StubServer.param(p, "version");
        if (pkg == null || version == null || !version.matches("-?\\d+")) {
            StubServer.json(ex, 400, "{\"status\":400,\"message\":\"identifier and version required\"}");
            return;
        }
        Release r = releases.get(pkg);
        try {
            JSONObject json = new JSONObject();
            if (r == null || r.version <= Integer.parseInt(version)) {
                json.put("status", 204).put("message", "no newer version");
            } else {
                String scheme = ex instanceof HttpsExchange ? "https://" : "http://";
                json.put("status", 200).put("url", scheme + HOST + FILES + r.file)
                        .put("description", r.description).put("version", String.valueOf(r.version));
            }
            StubServer.json(ex, 200, json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
