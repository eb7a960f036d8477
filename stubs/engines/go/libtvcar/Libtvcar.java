/*
 * Stand-in for the gomobile binding go.libtvcar of the P2P engine that BSVODService hosts (not
 * served by any registry). It joins no peers: start(url) relays the channel over plain HTTP, so
 * tvcar://host/path is prepared as http://host/path (served by the stand-in server) and handed,
 * on the engine's own thread, to the callback of its host, or to no one when no host runs.
 */
package go.libtvcar;

public abstract class Libtvcar {

    public interface Callback {
        void onPrepared(int code, String url);
    }

    private static volatile Callback callback;

    public static void setCallback(Callback c) {
        callback = c;
    }

    public static void start(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int i = url.indexOf("://");
                Callback c = callback;
                if (c != null) {
                    c.onPrepared(0, "http://" + (i < 0 ? url : url.substring(i + 3)));
                }
            }
        }, "libtvcar").start();
    }
}
