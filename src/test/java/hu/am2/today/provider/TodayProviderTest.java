/*
 * Checks how the task content provider handles URIs, through the content resolver. One test pins
 * the MIME types for the collection URI and the single-task URI. It also expects
 * UnsupportedOperationException for an unknown path and for an update on the collection URI. The
 * other test inserts two rows and shows three things: a single-task URI ignores the caller's
 * selection, it keeps the contract's column indexes, and it deletes only its own row.
 */
package hu.am2.today.provider;

import static hu.am2.today.TestDb.count;
import static hu.am2.today.TestDb.insert;
import static hu.am2.today.TestDb.resolver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import hu.am2.today.provider.TaskContract.TaskColumns;

@RunWith(RobolectricTestRunner.class)
public class TodayProviderTest {

    @Test
    public void typesAndUnknownUris() {
        // The collection URI maps to the dir type and a single-id URI to the item type; id 3 does
        // not have to exist for getType.
        assertEquals("vnd.android.cursor.dir/hu.am2.today.provider/task", resolver().getType(TaskColumns.CONTENT_URI));
        assertEquals("vnd.android.cursor.item/hu.am2.today.provider/task", resolver().getType(TaskColumns.buildTaskUri(3)));
        Uri unknown = Uri.parse("content://hu.am2.today.provider/other");
        assertThrows(UnsupportedOperationException.class, () -> resolver().query(unknown, null, null, null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver().delete(unknown, null, null));
        // An update on the collection URI is also expected to be unsupported, even with empty
        // values.
        assertThrows(UnsupportedOperationException.class,
                () -> resolver().update(TaskColumns.CONTENT_URI, new ContentValues(), null, null));
    }

    @Test
    public void singleTaskUrisTouchOnlyThatRowAndColumnsKeepTheirIndexes() {
        long first = insert("first", 10, 20, true, false);
        insert("second", 30, 40, false, true);
        // The selection asks for "second" and the projection names only task. The expected cursor
        // still holds exactly the "first" row with every column at its contract index, so the id
        // in the URI decides the row.
        try (Cursor c = resolver().query(TaskColumns.buildTaskUri(first), new String[]{"task"}, "task=?",
                new String[]{"second"}, null)) {
            c.moveToFirst();
            assertEquals(1, c.getCount());
            assertEquals("first", c.getString(TaskColumns.COLUMN_TASK_INDEX));
            assertEquals(10, c.getLong(TaskColumns.COLUMN_TASK_ORDER_INDEX));
            assertEquals(1, c.getInt(TaskColumns.COLUMN_TASK_FAV_INDEX));
            assertEquals(20, c.getLong(TaskColumns.COLUMN_TASK_TIME_INDEX));
            assertEquals(0, c.getInt(TaskColumns.COLUMN_TASK_DONE_INDEX));
        }
        // The second delete of the same id returns 0, so the count reflects rows actually removed.
        assertEquals(1, resolver().delete(TaskColumns.buildTaskUri(first), null, null));
        assertEquals(0, resolver().delete(TaskColumns.buildTaskUri(first), null, null));
        // A selection on the collection URI is applied: only the done row "second" matches, which
        // leaves the table empty.
        assertEquals(1, resolver().delete(TaskColumns.CONTENT_URI, "task_done=?", new String[]{"1"}));
        assertEquals(0, count());
    }
}
