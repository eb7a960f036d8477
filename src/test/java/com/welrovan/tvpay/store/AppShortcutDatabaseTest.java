/*
 * Tests the AppShortcutDatabase singleton through its public calls, using Robolectric's package
 * manager and hand-built ActivityInfo objects. Each test starts from emptyStore, which initialises
 * the shared instance and clears any rows left by earlier tests. The first test walks through
 * insert, duplicate insert, order, update, remove, contains and clear. The second uses two latches
 * to hold an update inside loadLabel while another thread inserts, then checks that both changes
 * were stored.
 */
package com.welrovan.tvpay.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AppShortcutDatabaseTest {

    private static ActivityInfo info(String pkg, String name) {
        ActivityInfo info = new ActivityInfo();
        info.packageName = pkg;
        info.name = name;
        // A non-localized label lets loadLabel return the class name without any resources.
        info.nonLocalizedLabel = name;
        return info;
    }

    /** The app's store, as the home screen starts it, with no shortcut in it. */
    private static AppShortcutDatabase emptyStore() {
        AppShortcutDatabase.init(RuntimeEnvironment.getApplication());
        AppShortcutDatabase db = AppShortcutDatabase.getInstance();
        // The instance is shared, so without this, rows from an earlier test would remain.
        db.clearShortcuts();
        return db;
    }

    @Test
    public void insertListRemoveClear() throws InterruptedException {
        AppShortcutDatabase db = emptyStore();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        db.insertShortcut(pm, info("a.pkg", "a.pkg.Main"));
        // The list is in the order the shortcuts were added: the next one comes a second later.
        Thread.sleep(1000);
        db.insertShortcut(pm, info("b.pkg", "b.pkg.Main"));
        // Inserting a.pkg again adds no second row: the list below has two entries, and a.pkg
        // keeps first place.
        db.insertShortcut(pm, info("a.pkg", "a.pkg.Main"));
        List<String[]> list = db.getShortcuts();
        assertEquals(2, list.size());
        assertArrayEquals(new String[]{"a.pkg", "a.pkg.Main"}, list.get(0));
        assertArrayEquals(new String[]{"b.pkg", "b.pkg.Main"}, list.get(1));

        // The update replaces a.pkg in place, so c.pkg now takes index 0.
        db.updateShortcut(pm, info("a.pkg", "a.pkg.Main"), info("c.pkg", "c.pkg.Main"));
        assertArrayEquals(new String[]{"c.pkg", "c.pkg.Main"}, db.getShortcuts().get(0));

        db.removeShortcut("c.pkg", "c.pkg.Main");
        assertFalse(db.containsShortcut("c.pkg", "c.pkg.Main"));
        assertTrue(db.containsShortcut("b.pkg", "b.pkg.Main"));
        db.clearShortcuts();
        assertTrue(db.getShortcuts().isEmpty());
    }

    @Test
    public void updateAndAnotherCallAtOnceBothLand() throws InterruptedException {
        AppShortcutDatabase db = emptyStore();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        db.insertShortcut(pm, info("a.pkg", "a.pkg.Main"));
        // The new app's label takes a moment to read, and meanwhile another thread adds a shortcut.
        CountDownLatch reading = new CountDownLatch(1);
        CountDownLatch read = new CountDownLatch(1);
        // The copy constructor takes over the fields of info; loadLabel signals reading, then
        // blocks until read is released.
        ActivityInfo slow = new ActivityInfo(info("c.pkg", "c.pkg.Main")) {
            @Override
            public CharSequence loadLabel(PackageManager pm) {
                reading.countDown();
                try {
                    read.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                return super.loadLabel(pm);
            }
        };
        // Exceptions thrown on another thread do not fail the test, so the update thread stores
        // them here for the check below.
        Throwable[] failed = {null};
        Thread update = new Thread(() -> {
            try {
                db.updateShortcut(pm, info("a.pkg", "a.pkg.Main"), slow);
            } catch (Throwable t) {
                failed[0] = t;
            }
        });
        update.start();
        // Waits until the update is blocked inside loadLabel before starting the insert.
        reading.await();
        Thread insert = new Thread(() -> db.insertShortcut(pm, info("b.pkg", "b.pkg.Main")));
        insert.start();
        // Gives the insert up to half a second, whether it finishes or waits behind the update;
        // the latch is released afterwards either way.
        insert.join(500);
        read.countDown();
        update.join();
        insert.join();
        assertNull(failed[0]);
        assertTrue(db.containsShortcut("c.pkg", "c.pkg.Main"));
        // Both rows present means neither call's change was lost.
        assertTrue(db.containsShortcut("b.pkg", "b.pkg.Main"));
    }
}
