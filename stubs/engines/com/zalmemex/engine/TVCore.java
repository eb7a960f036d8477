/*
 * Stand-in for the P2P TV engine com.zalmemex.engine.TVCore (not served by any registry). It joins
 * no peers: start(url) relays the channel over plain HTTP, so a channel tvbus://host/path is
 * reported as the stream http://host/path, which the stand-in server serves. Events come on the
 * engine's own thread as JSON, like the engine's: onStart {"peers","mkcache"}, onPrepared
 * {"http","hls"}, onStop {"errno"}; TVService reports onInited {"tvcore":0} and onQuit.
 */
package com.zalmemex.engine;

public class TVCore {
    private static TVCore instance;

    private TVListener listener;
    private String authUrl, username, password;

    public static synchronized TVCore getInstance() {
        if (instance == null) {
            instance = new TVCore();
        }
        return instance;
    }

    public void setAuthUrl(String url) {
        authUrl = url;
    }

    public void setUsername(String name) {
        username = name;
    }

    public void setPassword(String pass) {
        password = pass;
    }

    public void setTVListener(TVListener l) {
        listener = l;
    }

    public void start(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int i = url.indexOf("://");
                String stream = "http://" + (i < 0 ? url : url.substring(i + 3));
                TVListener l = listener;
                if (l != null) {
                    l.onStart("{\"peers\":0,\"mkcache\":\"\"}");
                    l.onPrepared("{\"http\":\"" + stream + "\",\"hls\":\"" + stream + "\"}");
                }
            }
        }, "tvcore").start();
    }

    public void stop() {
        if (listener != null) {
            listener.onStop("{\"errno\":0}");
        }
    }

    void report(boolean quit) {
        if (listener != null) {
            if (quit) {
                listener.onQuit("{}");
            } else {
                listener.onInited("{\"tvcore\":0}");
            }
        }
    }
}
