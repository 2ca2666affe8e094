/*
 * Checks FavoritesActivity, the list of favourite tasks, and how MainActivity opens it. open
 * starts the activity with an ORDER extra and settles its load, and item returns the
 * CheckedTextView inside a row. The tests cover name ordering and checked state, and a tap that
 * brings a done favourite back with the passed order. They also cover the snackbar shown for an
 * already active favourite and the swipes that delete a done favourite or unflag an active one.
 */
package hu.am2.today.ui;

import static hu.am2.today.TestDb.count;
import static hu.am2.today.TestDb.insert;
import static hu.am2.today.TestDb.row;
import static hu.am2.today.TestDb.settle;
import static hu.am2.today.ui.MainActivityTest.holder;
import static hu.am2.today.ui.MainActivityTest.staleRow;
import static hu.am2.today.ui.MainActivityTest.touchCallback;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import hu.am2.today.R;
import hu.am2.today.utils.AlarmHelper;

@RunWith(RobolectricTestRunner.class)
public class FavoritesActivityTest {

    /**
     * The ORDER extra is the order a brought-back favourite receives, as the tap test shows with 9
     * << 20.
     */
    static FavoritesActivity open(long order) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FavoritesActivity.class)
                .putExtra("hu.am2.today.extra.ORDER", order);
        FavoritesActivity activity = Robolectric.buildActivity(FavoritesActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    static CheckedTextView item(FavoritesActivity activity, int position) {
        return (CheckedTextView) holder(activity, R.id.favorites_list, position).itemView.findViewById(R.id.favorites_item);
    }

    @Test
    public void longPressAndMenuItemOpenFavouritesWithTheNextOrder() {
        // 3 << 20 is the highest order, so the expected next order, 4 << 20, is one step of 1 <<
        // 20 above it.
        insert("top", 3 << 20, 0, false, false);
        MainActivity main = MainActivityTest.launch();
        main.findViewById(R.id.new_task_fab).performLongClick();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_favorites));
        // The long press and the menu item each started one activity, so two intents are popped
        // and checked.
        for (int i = 0; i < 2; i++) {
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(FavoritesActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(4L << 20, next.getLongExtra("hu.am2.today.extra.ORDER", -1));
        }
    }

    @Test
    public void listsFavouritesByNameAndTapPutsADoneOneBackOnTop() {
        long done = insert("b done", 1, 0, true, true);
        long active = insert("a active", 2, 0, true, false);
        insert("plain", 3, 0, false, false);
        FavoritesActivity activity = open(9L << 20);
        // Only the two favourites are listed, sorted by name so that "a active" comes before "b
        // done"; done favourites are shown checked.
        assertEquals(2, ((android.support.v7.widget.RecyclerView) activity.findViewById(R.id.favorites_list)).getAdapter().getItemCount());
        assertEquals("a active", item(activity, 0).getText().toString());
        assertFalse(item(activity, 0).isChecked());
        assertEquals("b done", item(activity, 1).getText().toString());
        assertTrue(item(activity, 1).isChecked());

        // A row with no adapter position is tapped first, and the done favourite is expected to
        // stay done.
        staleRow(activity, R.id.favorites_list).performClick();
        assertEquals(1, (int) row(done).getAsInteger("task_done"));

        // Bringing the favourite back sets task_done to 0, gives task_order the ORDER extra and
        // turns the alert flag on.
        item(activity, 1).performClick();
        ContentValues stored = row(done);
        assertEquals(0, (int) stored.getAsInteger("task_done"));
        assertEquals(9L << 20, (long) stored.getAsLong("task_order"));
        assertTrue(AlarmHelper.isAlertEnabled(activity));

        // Tapping an already active favourite is expected only to show the active_favorite
        // snackbar and leave the task undone.
        item(activity, 0).performClick();
        // Idling lets the posted snackbar appear before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView snackText = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.active_favorite), snackText.getText().toString());
        assertEquals(0, (int) row(active).getAsInteger("task_done"));
    }

    @Test
    public void swipeDeletesADoneFavouriteAndUnflagsAnActiveOne() throws Exception {
        long active = insert("a active", 2, 0, true, false);
        long done = insert("b done", 1, 0, true, true);
        FavoritesActivity activity = open(0);
        ItemTouchHelper.Callback callback = touchCallback(activity, R.id.favorites_list);
        // Favourites can be swiped but not reordered by a long-press drag.
        assertFalse(callback.isLongPressDragEnabled());
        // Position 1 is "b done" by name order. Swiping it deletes the row, while swiping the
        // active one at 0 only clears task_fav, which leaves one row.
        callback.onSwiped(holder(activity, R.id.favorites_list, 1), ItemTouchHelper.LEFT);
        assertNull(row(done));
        callback.onSwiped(holder(activity, R.id.favorites_list, 0), ItemTouchHelper.LEFT);
        assertEquals(0, (int) row(active).getAsInteger("task_fav"));
        assertEquals(1, count());
        // After settling no favourites remain, so the empty view is shown.
        settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_list_view).getVisibility());
    }
}
