/*
 * Stand-in for the TV box's framework settings, under Robolectric: it is not part of the app. A
 * box driven by a remote control is not in touch mode from the start (its framework's
 * config_defaultInTouchMode is false), so a view can take the focus before its window shows.
 */
package stubs.device;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(Resources.class)
public class TvResources extends ShadowResources {

    @RealObject
    private Resources real;

    @Implementation
    protected boolean getBoolean(int id) {
        return id != com.android.internal.R.bool.config_defaultInTouchMode && reflector(ResourcesReflector.class, real).getBoolean(id);
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        boolean getBoolean(int id);
    }
}
