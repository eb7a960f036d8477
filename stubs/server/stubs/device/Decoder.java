/*
 * Stand-in for the box's video decoder, under Robolectric: it is not part of the app. A video
 * view gets its surface when it is attached to a window (from the compositor, as any surface
 * view), so the platform VideoView opens its MediaPlayer; that player (ShadowMediaPlayer) plays a source that
 * answers 200 when asked through the JVM's proxy settings, like any client, for as long as its
 * bytes last at VideoSiteService.BYTES_PER_SECOND, and fails any other source.
 */
package stubs.device;

import android.widget.VideoView;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import stubs.server.VideoSiteService;

@Implements(VideoView.class)
public class Decoder extends DeviceParts.Compositor {

    /** Sets the rule for every MediaPlayer of this JVM. */
    public static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String url = ReflectionHelpers.getField(source, "dataSource");
            int status;
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                try {
                    status = c.getResponseCode();
                    if (status == 200) {
                        return new ShadowMediaPlayer.MediaInfo((int) (c.getContentLengthLong() * 1000 / VideoSiteService.BYTES_PER_SECOND), 100);
                    }
                } finally {
                    c.disconnect();
                }
            } catch (IOException e) {
                throw new IllegalArgumentException("cannot open " + url, e);
            }
            // The player fails to open it: VideoView reports an error to its listener.
            throw new IllegalArgumentException("cannot open " + url + ": HTTP " + status);
        });
    }
}
