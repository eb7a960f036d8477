package com.welrovan.tvpay;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.greenrobot.eventbus.EventBus;

import go.libtvcar.Libtvcar;

/**
 * Hosts the tvcar P2P engine while it runs: each stream the engine has prepared (after
 * Libtvcar.start) is posted on EventBus as a BSServicePreparedMessage.
 */
public class BSVODService extends Service {

    public static class BSServicePreparedMessage {
        public final int code;
        public final String url;

        public BSServicePreparedMessage(int code, String url) {
            this.code = code;
            this.url = url;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Libtvcar.setCallback(new Libtvcar.Callback() {
            @Override
            public void onPrepared(int code, String url) {
                EventBus.getDefault().post(new BSServicePreparedMessage(code, url));
            }
        });
    }

    @Override
    public void onDestroy() {
        Libtvcar.setCallback(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
