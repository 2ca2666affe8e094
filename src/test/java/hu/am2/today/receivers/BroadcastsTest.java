/*
 * Exercises the broadcast receivers, AlarmHelper scheduling, BootService and the backup agent
 * under Robolectric. The tests check which service each broadcast starts and which alarms end up
 * in the shadow AlarmManager. broadcastAndTakeStartedService sends an intent, idles the main
 * looper so the receivers run, then pops the next started service, or null when none was started.
 * Tests that need stored tasks insert them through TestDb, then run BootService synchronously with
 * handleIntent.
 */
package hu.am2.today.receivers;

import static hu.am2.today.TestDb.HOUR;
import static hu.am2.today.TestDb.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import hu.am2.today.async.BootService;
import hu.am2.today.ui.AlertService;
import hu.am2.today.utils.AlarmHelper;
import hu.am2.today.utils.TodayBackupAgent;

@RunWith(RobolectricTestRunner.class)
public class BroadcastsTest {

    /**
     * The application whose alarm and telephony services are shadowed below.
     */
    final Application app = RuntimeEnvironment.getApplication();

    ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    Intent broadcastAndTakeStartedService(Intent intent) {
        app.sendBroadcast(intent);
        // Receivers run on the main looper, so it is idled before the started service is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void userPresentStartsTheAlertOnlyWithoutACall() {
        Intent started = broadcastAndTakeStartedService(new Intent(Intent.ACTION_USER_PRESENT));
        assertEquals(AlertService.class.getName(), started.getComponent().getClassName());

        // A screen-on intent delivered straight to AlertReceiver is expected to start nothing.
        new AlertReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(shadowOf(app).getNextStartedService());

        // While the phone is ringing, the same user-present broadcast is expected to start no
        // service.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertNull(broadcastAndTakeStartedService(new Intent(Intent.ACTION_USER_PRESENT)));
    }

    @Test
    public void firedTaskAlarmTurnsTheAlertOn() throws Exception {
        // The alert flag starts off, so the final assertion shows that the fired alarm turned it
        // on.
        AlarmHelper.setAlertEnabled(app, false);
        AlarmHelper.scheduleTaskAlarm(app, System.currentTimeMillis() + HOUR, 5);
        // Sending the scheduled PendingIntent delivers the alarm's broadcast at once, without
        // waiting for its trigger time.
        alarms().getNextScheduledAlarm().operation.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(AlarmHelper.isAlertEnabled(app));
    }

    @Test
    public void bootAndRestoreStartTheBootService() {
        // Both the system boot action and the app's own restore action are expected to start
        // BootService.
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, "hu.am2.today.action.RESTORE_BACKUP"}) {
            Intent started = broadcastAndTakeStartedService(new Intent(action));
            assertEquals(BootService.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void bootServiceReschedulesFutureTasksAndTurnsTheAlertOnForOverdueOnes() {
        // Three rows: an undone future task, a done future task and an undone overdue task. Only
        // the first is expected to get an alarm, and the third is expected to switch the alert on.
        long future = System.currentTimeMillis() + 3 * HOUR;
        long id = insert("future", 1, future, false, false);
        insert("future but done", 2, future + HOUR, false, true);
        insert("overdue", 3, System.currentTimeMillis() - HOUR, false, false);
        Robolectric.buildIntentService(BootService.class, new Intent()).handleIntent();
        assertEquals(1, alarms().getScheduledAlarms().size());
        ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(future, alarm.getTriggerAtMs());
        // The PendingIntent request code is the task id narrowed to int, which keeps one task's
        // alarm apart from another's.
        assertEquals((int) id, shadowOf(alarm.operation).getRequestCode());
        assertTrue(AlarmHelper.isAlertEnabled(app));
    }

    @Test
    public void bootServiceLeavesTheAlertAloneWithNothingOverdue() {
        insert("future", 1, System.currentTimeMillis() + HOUR, false, false);
        Robolectric.buildIntentService(BootService.class, new Intent()).handleIntent();
        // With only a future task stored, the alert flag is expected to stay off.
        assertFalse(AlarmHelper.isAlertEnabled(app));
    }

    @Test
    public void restoreSchedulesTheRestoreBroadcastUnlessBootIsSticky() {
        // onRestoreFinished is expected to schedule an ELAPSED_REALTIME_WAKEUP alarm 10000 ms
        // ahead, which broadcasts the restore action to BootReceiver.
        Robolectric.buildBackupAgent(TodayBackupAgent.class).create().get().onRestoreFinished();
        ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(SystemClock.elapsedRealtime() + 10000, alarm.getTriggerAtMs());
        Intent restore = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("hu.am2.today.action.RESTORE_BACKUP", restore.getAction());
        assertEquals(BootReceiver.class.getName(), restore.getComponent().getClassName());

        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        // After the first alarm is cancelled and a sticky boot-completed broadcast is posted, a
        // second restore is expected to schedule no alarm at all.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Robolectric.buildBackupAgent(TodayBackupAgent.class).create().get().onRestoreFinished();
        assertNull(alarms().getNextScheduledAlarm());
    }
}
