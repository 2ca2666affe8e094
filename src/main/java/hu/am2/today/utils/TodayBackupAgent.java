/*
 * Rearms the app after a system restore: onBackup and onRestore write and read nothing, and
 * onRestoreFinished, unless a sticky boot-completed intent exists, schedules a one-shot restore
 * broadcast to BootReceiver ten seconds later.
 */
package hu.am2.today.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import hu.am2.today.receivers.BootReceiver;

public class TodayBackupAgent extends BackupAgent {

    @Override
    public void onBackup(ParcelFileDescriptor parcelFileDescriptor, BackupDataOutput backupDataOutput, ParcelFileDescriptor parcelFileDescriptor2) {
        // nothing to backup
    }

    @Override
    public void onRestore(BackupDataInput backupDataInput, int i, ParcelFileDescriptor parcelFileDescriptor) {
        // nothing to restore
    }

    @Override
    public void onRestoreFinished() {
        // check for a sticky boot completed broadcast
        final Intent i = registerReceiver(null, new IntentFilter(Intent.ACTION_BOOT_COMPLETED));
        if (i != null) {
            // a boot intent is available, do nothing
            return;
        }

        // schedule a restore action in a while
        final Intent restoreIntent = new Intent("hu.am2.today.action.RESTORE_BACKUP").setClass(this, BootReceiver.class);
        // FLAG_CANCEL_CURRENT replaces any pending broadcast with request code 0, and
        // FLAG_ONE_SHOT lets it fire once.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, restoreIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_ONE_SHOT);
        // Uses the elapsed-realtime clock that ELAPSED_REALTIME_WAKEUP expects, so wall-clock
        // changes don't shift it.
        final long when = SystemClock.elapsedRealtime() + 10000;
        final AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // From KitKat on, set may be deferred, so setExact keeps the delay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, when, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, when, pendingIntent);
        }
    }
}
