/*
 * Gives the tests direct access to the task table through the app's own content resolver, plus a
 * way to let asynchronous work finish. insert builds a Task, stores it through the provider and
 * returns the new row id; row and rowNamed read a stored row back as ContentValues, and count
 * counts all rows. Tests call settle after starting an activity or service, so that loaders and
 * observers have delivered before any assertion runs.
 */
package hu.am2.today;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import hu.am2.today.model.Task;
import hu.am2.today.provider.TaskContract.TaskColumns;

/** Rows of the app's own provider, and a wait for its loaders, for the tests. */
public final class TestDb {

    /**
     * One hour in milliseconds, used to place task times before or after the current clock.
     */
    public static final long HOUR = 3600_000L;

    public static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    public static long insert(String title, long order, long time, boolean fav, boolean done) {
        Task task = new Task(order);
        task.setTitle(title);
        task.setTaskTime(time);
        task.setFavorite(fav);
        task.setDone(done);
        // The provider returns the new row's URI, and its last path segment is parsed as the id; a
        // null URI would throw a NullPointerException here.
        return Long.parseLong(resolver().insert(TaskColumns.CONTENT_URI, task.toContentValues()).getLastPathSegment());
    }

    /** The stored row of a task, or null when there is none. */
    public static ContentValues row(long id) {
        // try-with-resources closes the cursor even when moveToFirst finds no row.
        try (Cursor c = resolver().query(TaskColumns.buildTaskUri(id), null, null, null, null)) {
            if (!c.moveToFirst()) return null;
            ContentValues values = new ContentValues();
            // Copies every column of the current row under its column name, so callers read fields
            // such as task_done by name.
            DatabaseUtils.cursorRowToContentValues(c, values);
            return values;
        }
    }

    public static ContentValues rowNamed(String title) {
        // Filters on the task column, which holds the title; when several rows match, only the
        // first is used.
        try (Cursor c = resolver().query(TaskColumns.CONTENT_URI, null, "task=?", new String[]{title}, null)) {
            // Column 0 of the full projection is taken as the row id, and row then queries again
            // through the single-task URI.
            return c.moveToFirst() ? row(c.getLong(0)) : null;
        }
    }

    public static int count() {
        try (Cursor c = resolver().query(TaskColumns.CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    /** Lets background loads, observers and the main looper run out. */
    public static void settle() {
        // Twelve rounds of advancing the main looper by 150 ms and sleeping 60 ms give about 1.8 s
        // of looper time and 0.72 s of real time. Background threads can therefore post their
        // results before the looper runs again.
        for (int i = 0; i < 12; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
            try {
                Thread.sleep(60);
            } catch (InterruptedException e) {
                // Interruption fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }
}
