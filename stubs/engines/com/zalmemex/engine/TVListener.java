/*
 * Stand-in for the listener interface of the P2P TV engine com.zalmemex.engine (not served by any
 * registry). Each event carries a JSON text, as the engine's events do.
 */
package com.zalmemex.engine;

public interface TVListener {
    void onInited(String info);

    void onStart(String info);

    void onPrepared(String info);

    void onInfo(String info);

    void onStop(String info);

    void onQuit(String info);
}
