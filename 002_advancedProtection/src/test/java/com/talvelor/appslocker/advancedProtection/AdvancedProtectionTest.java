/*
 * Robolectric tests that drive the companion app's device-admin receiver and broadcast receivers,
 * then check which activity is started and whether the admin stays active. The shared fields give
 * every test the same application, admin component and policy manager. Tests send each broadcast
 * through the application and then drain the main looper before asserting.
 */
package com.talvelor.appslocker.advancedProtection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The companion app's two receivers, reached by their broadcasts as the manifest registers them. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedProtectionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName admin = new ComponentName(app, AppLockWatcherDeviceAdmin.class);
    private final DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        // Broadcast delivery is queued on the main looper, so without draining it the receiver
        // would not have run yet when the assertions execute.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void disableRequestWarns() {
        // The returned CharSequence is compared as a string with the warning resource text.
        assertEquals(app.getString(R.string.disable_admin_warning),
                new AppLockWatcherDeviceAdmin().onDisableRequested(app, new Intent()).toString());
    }

    @Test
    public void restartOpensTheLockScreenOfTheMainApp() {
        broadcast(StopBroadCastReceiver.RESTART_LOCK_SERVICE);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName("com.talvelor.appslocker", "com.talvelor.appslocker.activities.lock.LockDelegate"),
                started.getComponent());
        assertEquals(Intent.ACTION_MAIN, started.getAction());
        // A receiver starts activities from a non-activity context, which is why the new-task flag
        // must be set.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void disableRemovesAnActiveAdminAndLeavesAnInactiveOneAlone() {
        // With the admin still inactive, the broadcast must neither activate it nor start any
        // activity.
        broadcast("com.talvelor.appslocker.DISABLE_ADVANCED_PROTECTION");
        assertFalse(dpm.isAdminActive(admin));
        assertNull(shadowOf(app).getNextStartedActivity());

        // Marking the admin active makes the second broadcast exercise the removal path.
        shadowOf(dpm).setActiveAdmin(admin);
        broadcast("com.talvelor.appslocker.DISABLE_ADVANCED_PROTECTION");
        assertFalse(dpm.isAdminActive(admin));
    }
}
