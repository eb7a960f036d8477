/*
 * Stand-in for the service of the P2P TV engine com.zalmemex.engine (not served by any registry):
 * it hosts the TVCore stand-in, reporting onInited when it starts and onQuit when it stops.
 */
package com.zalmemex.engine;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class TVService extends Service {
    @Override
    public void onCreate() {
        super.onCreate();
        TVCore.getInstance().report(false);
    }

    @Override
    public void onDestroy() {
        TVCore.getInstance().report(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
