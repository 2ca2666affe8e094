/*
 * Tests MainActivity, the task list, and holds helpers that FavoritesActivityTest and
 * TaskActivityTest reuse. launch starts the activity from the package's launcher intent and
 * settles its loader. holder forces a measure and a 1080x1920 layout so that holders exist for the
 * requested position, and rowView and rowText read a row's views, with null for a hidden text.
 * touchCallback reaches the ItemTouchHelper's private callback through reflection, so swipes and
 * drags can be called directly. The tests cover listing and order, the empty view, the order given
 * to a new task, swipe with undo, drag reordering and the overlay permission request.
 */
package hu.am2.today.ui;

import static hu.am2.today.TestDb.HOUR;
import static hu.am2.today.TestDb.count;
import static hu.am2.today.TestDb.insert;
import static hu.am2.today.TestDb.row;
import static hu.am2.today.TestDb.rowNamed;
import static hu.am2.today.TestDb.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import hu.am2.today.R;
import hu.am2.today.provider.TaskContract.TaskColumns;
import hu.am2.today.utils.AlarmHelper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static MainActivity launch() {
        // Starting from the launcher intent also checks that the package's launcher entry resolves
        // to MainActivity.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("hu.am2.today");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        settle();
        return activity;
    }

    static RecyclerView.ViewHolder holder(Activity activity, int listId, int position) {
        return holder((RecyclerView) activity.findViewById(listId), position);
    }

    static RecyclerView.ViewHolder holder(RecyclerView list, int position) {
        // Measuring with zero specs and laying out a phone-sized box makes the RecyclerView bind
        // children. findViewHolderForAdapterPosition returns null for a position that has no bound
        // holder.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position);
    }

    /** A row whose holder has no adapter position, as while its row is being removed. */
    static View staleRow(Activity activity, int listId) {
        RecyclerView list = activity.findViewById(listId);
        // A freshly created holder has never been bound, so its adapter position is NO_POSITION;
        // tests click it to show that such clicks change nothing.
        return list.getAdapter().onCreateViewHolder(list, 0).itemView;
    }

    static View rowView(Activity activity, int position) {
        return holder(activity, R.id.recycler_view, position).itemView;
    }

    /** The swipe and drag callback that the activity attached to its list. */
    static ItemTouchHelper.Callback touchCallback(Activity activity, int listId) throws Exception {
        // mCallback is a private field of the support ItemTouchHelper. attachToRecyclerView adds
        // the helper as an item decoration, and this code takes it to be decoration 0.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        return (ItemTouchHelper.Callback) callback.get(((RecyclerView) activity.findViewById(listId)).getItemDecorationAt(0));
    }

    static void clickSnackbarAction(Activity activity) {
        // Idling shows the snackbar before its action button is looked up; settle afterwards lets
        // the undo's write and the reload finish.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        settle();
    }

    static String names(MainActivity activity) {
        StringBuilder names = new StringBuilder();
        // Joins the task names of all rows in adapter order, for example "ACBD", so that an order
        // check is a single string compare.
        for (int i = 0; i < activity.mainAdapter.getItemCount(); i++) {
            names.append(rowText(activity, i, R.id.task_name));
        }
        return names.toString();
    }

    static String rowText(Activity activity, int position, int viewId) {
        TextView text = rowView(activity, position).findViewById(viewId);
        // null marks a text that is not visible, such as the alert time of a task that has no
        // future alert.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    @Test
    public void launcherOpensTaskListWithEmptyView() {
        MainActivity activity = launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void listsUndoneTasksHighestOrderFirstWithFutureAlertTime() {
        // Expected result: "done" is left out, and "high" (2 << 20) comes before "low" (1 << 20)
        // and "past alert" (1 << 19). Only the future alert is shown, as date " @ " time.
        long alert = System.currentTimeMillis() + 5 * HOUR;
        insert("low", 1 << 20, 0, false, false);
        insert("high", 2 << 20, alert, false, false);
        insert("done", 3 << 20, 0, false, true);
        insert("past alert", 1 << 19, System.currentTimeMillis() - HOUR, false, false);
        MainActivity activity = launch();
        // A positive height shows that the list was laid out.
        assertTrue(activity.findViewById(R.id.recycler_view).getHeight() > 0);
        assertEquals(3, activity.mainAdapter.getItemCount());
        assertEquals("high", rowText(activity, 0, R.id.task_name));
        assertEquals(AlarmHelper.formatDate(alert) + " @ " + AlarmHelper.formatTime(alert),
                rowText(activity, 0, R.id.alarm_time));
        assertEquals("low", rowText(activity, 1, R.id.task_name));
        assertNull(rowText(activity, 1, R.id.alarm_time));
        assertNull(rowText(activity, 2, R.id.alarm_time));
        assertEquals(View.GONE, activity.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void rowsSwappedInRightAfterAnEmptyCursorKeepTheListShown() {
        insert("task", 1, 0, false, false);
        MainActivity activity = launch();
        // An empty cursor is swapped in and the real rows are swapped straight back. After 200 ms
        // of looper time the list is expected to be visible and the empty view hidden.
        Cursor rows = activity.mainAdapter.swapCursor(new MatrixCursor(TaskColumns.PROJECTION));
        activity.mainAdapter.swapCursor(rows);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recycler_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void newTaskButtonOpensEditorWithOrderAboveTheTop() {
        // 5 << 20 is the top order, so the editor gets 6 << 20, one step of 1 << 20 above it.
        insert("top", 5 << 20, 0, false, false);
        MainActivity activity = launch();
        activity.findViewById(R.id.new_task_fab).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TaskActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(6L << 20, next.getLongExtra("hu.am2.today.extra.ORDER", -1));
    }

    @Test
    public void swipeDeletesAPlainTaskAndUndoPutsItBack() throws Exception {
        long alert = System.currentTimeMillis() + HOUR;
        insert("plain", 2 << 20, alert, false, false);
        MainActivity activity = launch();
        // LEFT on a plain task deletes the row. Undo is expected to insert it again with the same
        // order and alert time, and the test finds it by name.
        touchCallback(activity, R.id.recycler_view).onSwiped(holder(activity, R.id.recycler_view, 0), ItemTouchHelper.LEFT);
        assertEquals(0, count());
        clickSnackbarAction(activity);
        ContentValues restored = rowNamed("plain");
        assertEquals(2L << 20, (long) restored.getAsLong("task_order"));
        assertEquals(alert, (long) restored.getAsLong("task_time"));
        assertEquals("plain", names(activity));
    }

    @Test
    public void swipeMarksAFavouriteDoneAndUndoMakesItUndoneAgain() throws Exception {
        long alert = System.currentTimeMillis() + HOUR;
        long id = insert("fav", 2 << 20, alert, true, false);
        MainActivity activity = launch();
        // RIGHT on a favourite marks it done and sets task_time to 0. Undo restores both values,
        // and the alert flag ends up on.
        touchCallback(activity, R.id.recycler_view).onSwiped(holder(activity, R.id.recycler_view, 0), ItemTouchHelper.RIGHT);
        assertEquals(1, (int) row(id).getAsInteger("task_done"));
        assertEquals(0, (long) row(id).getAsLong("task_time"));
        clickSnackbarAction(activity);
        assertEquals(0, (int) row(id).getAsInteger("task_done"));
        assertEquals(alert, (long) row(id).getAsLong("task_time"));
        assertEquals("fav", names(activity));
        assertTrue(AlarmHelper.isAlertEnabled(activity));
    }

    @Test
    public void dragStoresAnOrderBetweenTheNewNeighbours() throws Exception {
        // Orders of 4, 3, 2 and 1 times 1 << 20 list A, B, C, D from the top.
        insert("A", 4 << 20, 0, false, false);
        insert("B", 3 << 20, 0, false, false);
        insert("C", 2 << 20, 0, false, false);
        insert("D", 1 << 20, 0, false, false);
        MainActivity activity = launch();
        ItemTouchHelper.Callback callback = touchCallback(activity, R.id.recycler_view);
        assertTrue(callback.isLongPressDragEnabled());
        // Each pair holds the from and to adapter positions, and every move is stored and
        // reloaded. Moving C from 2 to 1 gives ACBD, the reverse move restores ABCD, and moving D
        // from 3 to 0 gives DABC.
        int[][] moves = {{2, 1}, {1, 2}, {3, 0}, {0, 3}};
        String[] expected = {"ACBD", "ABCD", "DABC", "ABCD"};
        for (int i = 0; i < moves.length; i++) {
            RecyclerView list = activity.findViewById(R.id.recycler_view);
            callback.onMove(list, holder(list, moves[i][0]), holder(list, moves[i][1]));
            settle();
            assertEquals(expected[i], names(activity));
        }
    }

    @Test
    public void asksForOverlayPermissionAndToastsWhenStillMissing() {
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = launch();
        // The settings screen is started for a result, with a package: URI that names this app.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        assertEquals("package:hu.am2.today", asked.getDataString());
        // A cancelled result while the permission is still missing is expected to show the
        // permission toast.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.permission), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noRequestWhenOverlayIsAllowed() {
        ShadowSettings.setCanDrawOverlays(true);
        // With the permission already granted, no activity is started for a result.
        assertTrue(shadowOf(launch()).getNextStartedActivityForResult() == null);
    }
}
