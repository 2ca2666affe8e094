/*
 * Starts BootService, which reschedules task alarms, after boot and after a backup restore.
 */
package hu.am2.today.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import hu.am2.today.async.BootService;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, BootService.class));
    }
}
