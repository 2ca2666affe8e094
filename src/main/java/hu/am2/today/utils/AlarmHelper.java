package hu.am2.today.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import hu.am2.today.receivers.AlertReceiver;
import hu.am2.today.receivers.TaskTimerReceiver;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class AlarmHelper {

    /**
     * Wrapper function for {@link Calendar#getInstance()} that sets a time in it if it is given
     *
     * @param time time in millis
     *
     * @return calendar with the time set in it
     */
    public static Calendar getCalendar(long time) {
        // get calendar instance and fill time if we have data
        Calendar c = Calendar.getInstance();
        // Values of 0 or less mean no time, and the calendar is left at now.
        if (time > 0) {
            c.setTimeInMillis(time);
        }
        return c;
    }

    /**
     * Checks if the given time is in future
     *
     * @param time to check
     *
     * @return true if the given time is in future, otherwise false
     */
    public static boolean isInFuture(final long time) {
        // Zero and negative values are never in the future.
        return (time > 0 && time > getCalendar(0).getTimeInMillis());
    }

    /**
     * Formats the date based on year
     *
     * @param time time in millis
     * @return String representation of current formatted date
     */
    public static String formatDate(long time) {
        // get formatter based on year
        Calendar c1 = getCalendar(time);
        Calendar c2 = getCalendar(0);
        String dateFormat;
        if (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)) {
            // remove the year if it same as the current
            dateFormat = "EEEE, MMM dd.";
        } else {
            dateFormat = "EEE, yyyy.MM.dd.";
        }
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.getDefault());

        // return formatted date
        return formatter.format(c1.getTime());
    }

    /**
     * Formats the time of day
     *
     * @param time time in millis
     * @return String representation of the formatted time
     */
    public static String formatTime(long time) {
        // get formatter based on locale
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());

        // return formatted time
        return formatter.format(time);
    }

    /**
     * Schedule an alarm based on given time
     *
     * @param context the context to reach the alarm service with
     * @param time the time of the alarm in millis
     * @param id the request code of the alarm
     */
    public static void scheduleTaskAlarm(final Context context, final long time, final int id) {


        final Context appContext = context.getApplicationContext();
        final Intent intent = new Intent(appContext, TaskTimerReceiver.class);
        // The request code id tells alarms apart; FLAG_UPDATE_CURRENT reuses the same
        // PendingIntent for that id.
        final PendingIntent contentIntent = PendingIntent.getBroadcast(appContext, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // setup alarm using the alarm manager
        final AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From KitKat, set() may be deferred, so setExact keeps the alarm on time.
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, contentIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, time, contentIntent);
        }
    }

    /**
     * Cancel alarm set up to the given intent
     *
     * @param context the context to reach the alarm service with
     * @param id the request code of the alarm
     */
    public static void cancelTaskAlarm(final Context context, final int id) {
        final Context appContext = context.getApplicationContext();
        final Intent intent = new Intent(appContext, TaskTimerReceiver.class);
        // FLAG_NO_CREATE returns null when no alarm exists for this id, so cancelling one that was
        // never set does nothing.
        final PendingIntent contentIntent = PendingIntent.getBroadcast(appContext, id, intent, PendingIntent.FLAG_NO_CREATE);

        if (contentIntent != null) {
            // get alarm manager and remove
            final AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(contentIntent);
            // Cancelling the PendingIntent too means a later NO_CREATE lookup finds nothing.
            contentIntent.cancel();
        }
    }

    /**
     * Check if the broadcast receiver is enabled or disabled.
     *
     * @param context the context to reach the package manager with
     * @return true if enabled, otherwise false
     */
    public static boolean isAlertEnabled(final Context context) {
        final Context appContext = context.getApplicationContext();
        final ComponentName receiver = new ComponentName(appContext, AlertReceiver.class);
        final PackageManager pm = appContext.getPackageManager();

        // Only an explicit ENABLED state counts; the manifest default state reports false here.
        return (pm.getComponentEnabledSetting(receiver) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    }

    /**
     * Enables or disables the alert broadcast receiver
     *
     * @param context the context to reach the package manager with
     * @param enable true to enable, false to disable
     */
    public static void setAlertEnabled(final Context context, final boolean enable) {
        final Context appContext = context.getApplicationContext();
        final ComponentName receiver = new ComponentName(appContext, AlertReceiver.class);
        final PackageManager pm = appContext.getPackageManager();

        int state;
        if (enable) {
            state = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        } else {
            state = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        }

        // DONT_KILL_APP changes the receiver state without stopping the running app.
        pm.setComponentEnabledSetting(receiver,
                state,
                PackageManager.DONT_KILL_APP);
    }
}
