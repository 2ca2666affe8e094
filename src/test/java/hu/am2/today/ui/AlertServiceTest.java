/*
 * Drives AlertService, which adds a task list as a window through the WindowManager. The tests
 * check what that window shows, and how taps, the snooze menu and the permission check change the
 * database, the preferences and the service state. start creates the service and settles, so its
 * load has finished. windows reads the views held by the shadow window manager, and item and count
 * look inside the first window's alert_list RecyclerView. pickSnoozeMenu long-presses the snooze
 * button, finds the pop-up's ListView in the last added window and clicks an entry by position.
 */
package hu.am2.today.ui;

import static hu.am2.today.TestDb.HOUR;
import static hu.am2.today.TestDb.insert;
import static hu.am2.today.TestDb.row;
import static hu.am2.today.TestDb.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.util.List;

import hu.am2.today.R;
import hu.am2.today.utils.AlarmHelper;

@RunWith(RobolectricTestRunner.class)
public class AlertServiceTest {

    final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void allowOverlay() {
        // Runs before every test, so the service can add its window unless a test withdraws the
        // permission, as the last test does.
        ShadowSettings.setCanDrawOverlays(true);
    }

    static ServiceController<AlertService> start() {
        ServiceController<AlertService> controller = Robolectric.buildService(AlertService.class).create();
        settle();
        return controller;
    }

    static List<View> windows(AlertService service) {
        // Shadow.extract returns the Robolectric window manager, whose getViews lists every window
        // the service has added and not yet removed.
        return ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    static TextView item(AlertService service, int position) {
        RecyclerView list = windows(service).get(0).findViewById(R.id.alert_list);
        // holder measures and lays out the list first, so that a view holder exists for the
        // requested position.
        return (TextView) MainActivityTest.holder(list, position).itemView;
    }

    static int count(AlertService service) {
        return ((RecyclerView) windows(service).get(0).findViewById(R.id.alert_list)).getAdapter().getItemCount();
    }

    /** Long-presses the overlay's button and picks an entry of its pop-up menu. */
    static void pickSnoozeMenu(AlertService service, int index) {
        windows(service).get(0).findViewById(R.id.snooze_fab).performLongClick();
        settle();
        List<View> views = windows(service);
        // The pop-up opens as a newer window than the overlay, so the last view is searched for
        // its list.
        ListView menu = findList(views.get(views.size() - 1));
        // performItemClick is given the child view, its position and its id, as a real tap would
        // supply them.
        menu.performItemClick(menu.getChildAt(index), index, menu.getItemIdAtPosition(index));
    }

    /**
     * Depth-first search that returns the first ListView in the view tree, or null when there is
     * none.
     */
    static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void showsDueUndoneTasksWithTheHintOnTheFirstRunOnly() {
        // Time 0 counts as due. The expected list is the hint, then "due now" (order 2) before
        // "overdue" (order 1), so rows run by descending order; "later" and "finished" are left
        // out.
        insert("due now", 2, 0, false, false);
        insert("overdue", 1, System.currentTimeMillis() - HOUR, false, false);
        insert("later", 3, System.currentTimeMillis() + HOUR, false, false);
        insert("finished", 4, 0, false, true);
        ServiceController<AlertService> first = start();
        AlertService service = first.get();
        assertEquals(1, windows(service).size());
        assertEquals(3, count(service));
        assertEquals(service.getString(R.string.first_run_hint), item(service, 0).getText().toString());
        assertEquals("due now", item(service, 1).getText().toString());
        assertEquals("overdue", item(service, 2).getText().toString());
        // The first service is destroyed before a second one starts. The second list has no hint
        // row, so the hint appears on the first run only.
        first.destroy();

        AlertService again = start().get();
        assertEquals(2, count(again));
        assertEquals("due now", item(again, 0).getText().toString());
    }

    @Test
    public void tapTicksATaskDoneAndDismissDeletesDoneOnesButFavourites() {
        long plain = insert("plain", 2, 0, false, false);
        long fav = insert("fav", 1, 0, true, false);
        ServiceController<AlertService> controller = start();
        AlertService service = controller.get();
        // With the hint at position 0, position 1 is "plain" (order 2) and position 2 is "fav"
        // (order 1); both taps mark their tasks done.
        item(service, 1).performClick();
        item(service, 2).performClick();
        assertEquals(1, (int) row(plain).getAsInteger("task_done"));
        assertTrue((item(service, 1).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        // The hint row is tapped as well; the checks that follow still hold afterwards.
        item(service, 0).performClick();

        // A plain click on the snooze button dismisses the overlay, and the service stops itself.
        windows(service).get(0).findViewById(R.id.snooze_fab).performClick();
        assertTrue(shadowOf(service).isStoppedBySelf());
        // After destroy the window is gone and the done plain task is deleted, while the done
        // favourite is kept with task_done 1.
        controller.destroy();
        assertTrue(windows(service).isEmpty());
        assertNull(row(plain));
        assertEquals(1, (int) row(fav).getAsInteger("task_done"));
    }

    @Test
    public void snoozeKeepsTheOverlayAwayForItsMinutes() {
        insert("due", 1, 0, false, false);
        // Menu entries 1, 2 and 3 are expected to snooze for 5, 10 and 15 minutes; entry 0 opens
        // the app, as openAppStartsTheTaskList shows.
        int[] minutes = {5, 10, 15};
        for (int i = 0; i < 3; i++) {
            ServiceController<AlertService> controller = start();
            pickSnoozeMenu(controller.get(), i + 1);
            assertTrue(shadowOf(controller.get()).isStoppedBySelf());
            controller.destroy();
            long snooze = android.preference.PreferenceManager.getDefaultSharedPreferences(app).getLong("snooze", 0);
            // The snooze preference stores an absolute time, now plus the minutes, checked within
            // 2000 ms.
            assertEquals(System.currentTimeMillis() + minutes[i] * 60000L, snooze, 2000);
            // While the snooze is active, a new service adds no window and stops itself at once.
            AlertService snoozed = start().get();
            assertTrue(windows(snoozed).isEmpty());
            assertTrue(shadowOf(snoozed).isStoppedBySelf());
            // Clearing the preferences ends the snooze, so the next round can show the overlay
            // again.
            android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().clear().apply();
        }
    }

    @Test
    public void openAppStartsTheTaskList() {
        insert("due", 1, 0, false, false);
        AlertService service = start().get();
        pickSnoozeMenu(service, 0);
        Intent opened = shadowOf(service).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context;
        // CLEAR_TASK is expected as well.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, opened.getFlags());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void nothingDueTurnsTheAlertOff() {
        insert("later", 1, System.currentTimeMillis() + HOUR, false, false);
        // The flag is set first, so the test shows the service switching it off when nothing is
        // due.
        AlarmHelper.setAlertEnabled(app, true);
        AlertService service = start().get();
        assertTrue(windows(service).isEmpty());
        assertFalse(AlarmHelper.isAlertEnabled(app));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void withoutOverlayPermissionOpensTheSettingsAndToasts() {
        // Without overlay permission, the service is expected to open the permission settings,
        // show a toast and stop without adding a window.
        ShadowSettings.setCanDrawOverlays(false);
        insert("due", 1, 0, false, false);
        AlertService service = start().get();
        Intent settings = shadowOf(service).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals(app.getString(R.string.permission), ShadowToast.getTextOfLatestToast());
        assertTrue(windows(service).isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
