/*
 * Device admin receiver that only supplies the warning text shown when the user asks to deactivate
 * it.
 */
package com.talvelor.appslocker.advancedProtection;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

public class AppLockWatcherDeviceAdmin extends DeviceAdminReceiver {


    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        return context.getText(R.string.disable_admin_warning);
    }

}
