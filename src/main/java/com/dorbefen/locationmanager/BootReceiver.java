/*
 * Restarts location work after matching broadcasts: it logs the action under a header naming the
 * app package, and for either of two actions calls handleBoot, which uses stored Settings to
 * choose between starting the schedule and starting tracking directly.
 */
package com.dorbefen.locationmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        BackgroundGeolocation adapter = BackgroundGeolocation.getInstance(context, intent);
        String action = intent.getAction();
        StringBuffer sb = new StringBuffer();
        sb.append(TSLog.header(Constants.decrypt(Constants.decryptAlt("")) + context.getPackageName()));
        sb.append(TSLog.boxRow(action));

        TSLog.logger.info(sb.toString());

        // Both recognised actions take the same path; any other action is only logged.
        if (action.equalsIgnoreCase(Constants.decrypt(Constants.decryptAlt(""))))     {
            this.handleBoot(context, intent);
        } else if (action.equalsIgnoreCase(Constants.decrypt(Constants.decryptAlt("")))) {
            this.handleBoot(context, intent);
        }
    }

    private void handleBoot(Context context, Intent intent) {
        BackgroundGeolocation adapter = BackgroundGeolocation.getInstance(context, intent);

        // Stop-on-terminate is checked before start-on-boot, so it wins even when start-on-boot is
        // set, and it is the only early exit that logs a warning.
        if (Settings.getStopOnTerminate()) {
            TSLog.logger.warn(Constants.decrypt(Constants.decryptAlt("")));
            return;
        }
        if (!Settings.getStartOnBoot()) { return; }

        Settings.print();

        // The scheduler takes precedence: with it on, startSchedule runs whatever the enabled flag
        // says.
        if (Settings.getSchedulerEnabled()) {
            adapter.startSchedule();
        } else if (Settings.getEnabled()) {
            adapter.startOnBoot();
        }
    }
}
