/*
 * Starts the alert overlay service when a user-present broadcast arrives and the phone's call
 * state is idle; any other action or call state does nothing.
 */
package hu.am2.today.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import hu.am2.today.ui.AlertService;

/**
 * Starts {@link AlertService} when the user is present and no call is active.
 */
public class AlertReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        // Start AlertService when user is present and free to see the overlay
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int callSt = tm.getCallState();
        // Both conditions must hold: the action check filters out other broadcasts, and
        // CALL_STATE_IDLE rules out ringing and off-hook states, so this receiver does not open
        // the overlay during a call.
        if (Intent.ACTION_USER_PRESENT.equals(intent.getAction()) && callSt == TelephonyManager.CALL_STATE_IDLE) {
            context.startService(new Intent(context, AlertService.class));
        }
	}

}
