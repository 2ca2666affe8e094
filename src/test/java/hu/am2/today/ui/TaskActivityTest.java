/*
 * Tests TaskActivity, the editor for one task, which can open in four ways: with an ORDER extra
 * for a new task, with a TASK extra holding an existing row id, with no extra, or from a
 * shared-text intent. open sets the component and runs the activity up to resumed. click finds the
 * first view whose text matches a string resource and clicks it, and save clicks Save, then
 * settles so the write and any alarm work finish. The tests check where and what is saved, the
 * empty-name check, the favourite star, the date and time pickers, the alarms set through
 * AlarmManager and the alert flag. They also check that unsaved edits survive recreation.
 */
package hu.am2.today.ui;

import static hu.am2.today.TestDb.HOUR;
import static hu.am2.today.TestDb.count;
import static hu.am2.today.TestDb.insert;
import static hu.am2.today.TestDb.row;
import static hu.am2.today.TestDb.rowNamed;
import static hu.am2.today.TestDb.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;

import hu.am2.today.R;
import hu.am2.today.receivers.TaskTimerReceiver;
import hu.am2.today.utils.AlarmHelper;

@RunWith(RobolectricTestRunner.class)
public class TaskActivityTest {

    static ActivityController<TaskActivity> open(Intent intent) {
        // setClass lets callers pass a bare intent, including the ACTION_SEND one, and still reach
        // TaskActivity.
        intent.setClass(RuntimeEnvironment.getApplication(), TaskActivity.class);
        return Robolectric.buildActivity(TaskActivity.class, intent).setup();
    }

    static TaskActivity edit(long id) {
        return open(new Intent().putExtra("hu.am2.today.extra.TASK", id)).get();
    }

    static TaskActivity typeName(TaskActivity activity, String name) {
        ((EditText) activity.findViewById(R.id.dialog_task_name)).setText(name);
        return activity;
    }

    static void click(TaskActivity activity, int text) {
        ArrayList<View> found = new ArrayList<>();
        // The button is found by its visible label rather than by an id; when several views match,
        // the first one is clicked.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    static void save(TaskActivity activity) {
        click(activity, R.string.save);
        settle();
    }

    static boolean alertEnabled() {
        return AlarmHelper.isAlertEnabled(RuntimeEnvironment.getApplication());
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    static String buttonText(TaskActivity activity, int id) {
        return ((Button) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void newTaskWithOrderExtraIsInsertedOnSaveAndShowsOnTop() {
        insert("old", 1 << 20, 0, false, false);
        // The ORDER extra, 2 << 20, is above the existing 1 << 20, so the saved task is listed
        // first.
        TaskActivity activity = open(new Intent().putExtra("hu.am2.today.extra.ORDER", 2L << 20)).get();
        save(typeName(activity, "buy milk"));
        assertTrue(activity.isFinishing());
        assertEquals(2L << 20, (long) rowNamed("buy milk").getAsLong("task_order"));
        MainActivity main = MainActivityTest.launch();
        assertEquals("buy milk", MainActivityTest.rowText(main, 0, R.id.task_name));
    }

    @Test
    public void homeSavesANamedTaskAndDropsAnUnnamedOne() {
        TaskActivity named = typeName(open(new Intent()).get(), "by home");
        // The Up item saves a named task. An unnamed one is dropped, so only one row exists at the
        // end.
        named.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(named.isFinishing());
        assertNotNull(rowNamed("by home"));
        TaskActivity unnamed = open(new Intent()).get();
        unnamed.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(unnamed.isFinishing());
        assertEquals(1, count());
    }

    @Test
    public void emptyNameIsRefusedWithSnackbar() {
        // Saving with an empty name is expected to keep the activity open, store nothing and show
        // the empty_task snackbar.
        TaskActivity activity = open(new Intent().putExtra("hu.am2.today.extra.ORDER", 0L)).get();
        click(activity, R.string.save);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertEquals(0, count());
        TextView snackText = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.empty_task), snackText.getText().toString());
    }

    static MenuItem star(TaskActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_favorite);
    }

    static int starIcon(TaskActivity activity) {
        // The star's state is read from the drawable resource its icon was created from: the
        // border icon means not a favourite, the filled icon means a favourite.
        return shadowOf(star(activity).getIcon()).getCreatedFromResId();
    }

    @Test
    public void tappedRowOpensEditorThatSavesNameAndFavouriteBack() {
        // 7L << 32 is above the int range, so the final check shows that the order survives the
        // edit as a full long.
        long id = insert("old name", 7L << 32, 0, false, false);
        MainActivity main = MainActivityTest.launch();
        MainActivityTest.rowView(main, 0).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(id, next.getLongExtra("hu.am2.today.extra.TASK", -1));
        MainActivityTest.staleRow(main, R.id.recycler_view).performClick();

        TaskActivity activity = open(next).get();
        assertEquals("old name", ((EditText) activity.findViewById(R.id.dialog_task_name)).getText().toString());
        assertEquals(R.drawable.ic_star_task_edit_border_24dp, starIcon(activity));
        // Selecting the star turns the favourite on. It is saved as task_fav 1 together with the
        // new name, while the order and the row count stay the same.
        activity.onOptionsItemSelected(star(activity));
        assertEquals(R.drawable.ic_star_task_edit_24dp, starIcon(activity));
        save(typeName(activity, "new name"));
        ContentValues stored = row(id);
        assertEquals("new name", stored.getAsString("task"));
        assertEquals(1, (int) stored.getAsInteger("task_fav"));
        assertEquals(7L << 32, (long) stored.getAsLong("task_order"));
        assertEquals(1, count());
    }

    @Test
    public void editKeepsTheDoneFlagOfTheStoredTask() {
        long id = insert("done one", 1, 0, true, true);
        // Saving an unchanged editor over a done task keeps task_done at 1.
        save(edit(id));
        assertEquals(1, (int) row(id).getAsInteger("task_done"));
    }

    @Test
    public void scheduleSetsTomorrowEightAndPickersChangeTheirPartOnly() {
        TaskActivity activity = open(new Intent()).get();
        assertEquals(View.GONE, activity.findViewById(R.id.alert_active_view).getVisibility());
        // Schedule on a task with no time fills in tomorrow at 08:00 and replaces the schedule
        // button with the alert view.
        activity.findViewById(R.id.schedule).performClick();
        // The expected date is built the same way: now plus one day, at hour 8 and minute 0.
        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.DAY_OF_MONTH, 1);
        expected.set(Calendar.HOUR_OF_DAY, 8);
        expected.set(Calendar.MINUTE, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.alert_active_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.schedule).getVisibility());
        assertEquals(AlarmHelper.formatDate(expected.getTimeInMillis()), buttonText(activity, R.id.date_btn));
        assertEquals("08:00", buttonText(activity, R.id.time_btn));

        activity.findViewById(R.id.date_btn).performClick();
        settle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The date picker sets only the date, March 14 of next year; the time picker then sets
        // 17:45 on that date.
        date.updateDate(expected.get(Calendar.YEAR) + 1, Calendar.MARCH, 14);
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        activity.findViewById(R.id.time_btn).performClick();
        settle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(17, 45);
        time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();

        Calendar picked = Calendar.getInstance();
        picked.set(expected.get(Calendar.YEAR) + 1, Calendar.MARCH, 14, 17, 45);
        assertEquals(AlarmHelper.formatDate(picked.getTimeInMillis()), buttonText(activity, R.id.date_btn));
        assertEquals("17:45", buttonText(activity, R.id.time_btn));
        save(typeName(activity, "later"));
        long stored = rowNamed("later").getAsLong("task_time");
        // The times are compared in whole minutes, because the picked Calendar keeps the seconds
        // and milliseconds of the moment it was created.
        assertEquals(picked.getTimeInMillis() / 60000, stored / 60000);
    }

    @Test
    public void savingAFutureTimeSetsAnExactAlarmKeyedOnTheTask() {
        // A time two hours ahead. After saving, the test expects an exact RTC_WAKEUP alarm with
        // window 0 at that time, with the task id as request code, aimed at TaskTimerReceiver, and
        // with the alert flag left off.
        long when = System.currentTimeMillis() + 2 * HOUR;
        long id = insert("timed", 1, when, false, false);
        save(edit(id));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(when, alarm.getTriggerAtMs());
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(0, alarm.getWindowLengthMs());
        assertEquals((int) id, shadowOf(alarm.operation).getRequestCode());
        assertEquals(new ComponentName(RuntimeEnvironment.getApplication(), TaskTimerReceiver.class),
                shadowOf(alarm.operation).getSavedIntent().getComponent());
        assertFalse(alertEnabled());
    }

    @Test
    public void cancelledTimeClearsTheAlarmAndTurnsTheAlertOn() {
        // The first save sets the alarm and the second editor shows it. Cancel clears the time, so
        // the next save stores 0, removes the alarm and turns the alert on.
        long id = insert("timed", 1, System.currentTimeMillis() + 2 * HOUR, false, false);
        save(edit(id));
        TaskActivity activity = edit(id);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.alert_active_view).getVisibility());
        click(activity, R.string.cancel);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.schedule).getVisibility());
        save(activity);
        assertEquals(0L, (long) row(id).getAsLong("task_time"));
        assertNull(alarms().getNextScheduledAlarm());
        assertTrue(alertEnabled());
    }

    @Test
    public void sharedTextOpensANewTaskNamedWithItAboveTheOthers() {
        // The done task's order, 9 << 20, is ignored: the shared-text task gets 4 << 20, one step
        // above the highest undone order of 3 << 20.
        insert("first", 3 << 20, 0, false, false);
        insert("finished", 9 << 20, 0, false, true);
        TaskActivity activity = open(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "shared words")).get();
        assertEquals("shared words", ((EditText) activity.findViewById(R.id.dialog_task_name)).getText().toString());
        save(activity);
        assertEquals(4L << 20, (long) rowNamed("shared words").getAsLong("task_order"));
    }

    @Test
    public void recreationKeepsUnsavedEdits() {
        long id = insert("kept", 1, 0, false, false);
        // The schedule and the star are changed but not saved before recreate. The new instance is
        // expected to show both, and saving then writes the favourite flag to the same row.
        ActivityController<TaskActivity> controller = open(new Intent().putExtra("hu.am2.today.extra.TASK", id));
        controller.get().findViewById(R.id.schedule).performClick();
        controller.get().onOptionsItemSelected(star(controller.get()));
        TaskActivity recreated = controller.recreate().get();
        assertEquals(View.VISIBLE, recreated.findViewById(R.id.alert_active_view).getVisibility());
        assertEquals("08:00", buttonText(recreated, R.id.time_btn));
        assertEquals(R.drawable.ic_star_task_edit_24dp, starIcon(recreated));
        save(recreated);
        assertEquals(1, (int) row(id).getAsInteger("task_fav"));
        assertEquals(1, count());
    }
}
