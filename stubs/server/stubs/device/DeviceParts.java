/*
 * Stand-in for two parts of the TV box that Robolectric leaves out and the app's jobs need; it is
 * not part of the app, Device uses it. The system starts the services of the app that it asks for
 * (each created once, then handed every start request); the compositor gives a plain SurfaceView
 * its surface while it is attached to a window, as Decoder does for video views.
 */
package stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

final class DeviceParts {

    private static final Map<String, Service> services = new HashMap<>();
    private static int starts;

    private DeviceParts() {
    }

    /** Starts the services the app asked for since the last call. */
    static void services() {
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = i.getComponent().getClassName();
            try {
                if (!services.containsKey(name)) {
                    services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create().get());
                    System.out.println("system: started service " + name.substring(name.lastIndexOf('.') + 1));
                }
                services.get(name).onStartCommand(i, 0, ++starts);
            } catch (ClassNotFoundException e) {
                System.out.println("system: " + e);
            }
        }
    }

    @Implements(SurfaceView.class)
    public static class Compositor extends ShadowSurfaceView {
        @Implementation
        protected void onAttachedToWindow() {
            for (SurfaceHolder.Callback cb : getFakeSurfaceHolder().getCallbacks()) {
                cb.surfaceCreated(getFakeSurfaceHolder());
            }
        }

        @Implementation
        protected void onDetachedFromWindow() {
            for (SurfaceHolder.Callback cb : getFakeSurfaceHolder().getCallbacks()) {
                cb.surfaceDestroyed(getFakeSurfaceHolder());
            }
        }
    }
}
