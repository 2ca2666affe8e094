/*
 * Switches the alert back on through AlarmHelper whenever its broadcast arrives, whatever the
 * intent's action or extras.
 */
package hu.am2.today.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import hu.am2.today.utils.AlarmHelper;

public class TaskTimerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Enable the alert when the task timer fires
        AlarmHelper.setAlertEnabled(context, true);
    }
}
