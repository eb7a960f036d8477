/*
 * Stand-in for the video site (host youtube.example) that GetYoutubeUrlTask asks for the stream of
 * a video id. It holds the videos added to it, in memory: /get_video_info?video_id=ID answers the
 * stream URL of a held video as JSON {"video_id","url"} (404 for any other id), and that URL,
 * /videoplayback?id=ID, serves the video's bytes. It starts with the videos of stubs/catalog.json.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class VideoSiteService implements StubServer.Service {

    public static final String HOST = "youtube.example";

    /** The rate of the held videos (16 kbit/s): a player plays a video for its length at this rate. */
    public static final int BYTES_PER_SECOND = 2000;

    private static final Map<String, byte[]> videos = new ConcurrentHashMap<>();

    /** Holds the videos of stubs/catalog.json ("videos": {id: seconds}). */
    public VideoSiteService() {
        try {
            JSONObject v = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/catalog.json")), StandardCharsets.UTF_8)).getJSONObject("videos");
            for (java.util.Iterator<String> it = v.keys(); it.hasNext(); ) {
                String id = it.next();
                add(id, new byte[v.getInt(id) * BYTES_PER_SECOND]);
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Holds a video under its id. */
    public static void add(String id, byte[] media) {
        videos.put(id, media);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String id = StubServer.param(StubServer.params(ex), path.equals("/videoplayback") ? "id" : "video_id");
        byte[] media = id == null ? null : videos.get(id);
        if (media == null || !(path.equals("/get_video_info") || path.equals("/videoplayback"))) {
            StubServer.json(ex, 404, "{\"error\":\"video unavailable\"}");
        } else if (path.equals("/videoplayback")) {
            StubServer.reply(ex, 200, "video/mp4", media);
        } else {
            String url = "https://" + HOST + "/videoplayback?id=" + URLEncoder.encode(id, StandardCharsets.UTF_8);
            try {
                StubServer.json(ex, 200, new JSONObject().put("video_id", id).put("url", url).toString());
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
