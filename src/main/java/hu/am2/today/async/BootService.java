/*
 * Reschedules reminders from stored tasks on a background worker. On each intent it reads every
 * unfinished task with a non-negative time from the task provider. It books an alarm through
 * AlarmHelper for each task still ahead of the clock, and switches the alert flag on if any task's
 * time has already passed. The cursor is closed in a finally block, so it is released even if
 * scheduling throws.
 */
package hu.am2.today.async;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;

import hu.am2.today.provider.TaskContract.TaskColumns;
import hu.am2.today.utils.AlarmHelper;

import java.util.Calendar;

public class BootService extends IntentService {

    public BootService(String name) {
        super(name);
    }

    /**
     * The system needs this no-argument constructor to create the service; it names the worker
     * thread.
     */
    public BootService() {
        super("BootService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Read once and kept in a local, so the flag is written at most once per run however many
        // overdue tasks turn up.
        boolean alertEnabled = AlarmHelper.isAlertEnabled(getApplicationContext());

        // Both placeholders get 0, giving task_time >= 0 and task_done = 0.
        Cursor cursor = getContentResolver().query(TaskColumns.CONTENT_URI, TaskColumns.PROJECTION,
                TaskColumns.TASK_TIME + ">=? AND " + TaskColumns.TASK_DONE + "=?",
                new String[]{"0","0"},
                null, null);

        if(cursor != null) {
            try {
                // Reschedule alarms for upcoming tasks; overdue ones only switch the alert on
                while (cursor.moveToNext()) {
                    long taskTime = cursor.getLong(TaskColumns.COLUMN_TASK_TIME_INDEX);
                    // The clock is read again for each row.
                    if (taskTime > Calendar.getInstance().getTimeInMillis()) {
                        AlarmHelper.scheduleTaskAlarm(getApplicationContext(), taskTime, cursor.getInt(TaskColumns.COLUMN_TASK_ID_INDEX));
                    } else {
                        if (!alertEnabled) {
                            AlarmHelper.setAlertEnabled(getApplicationContext(), true);
                            alertEnabled = true;
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        }

    }
}
