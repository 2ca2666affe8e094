/*
 * Exposes the tasks table through a content provider. A UriMatcher sorts URIs into the whole
 * collection or a single row by id. query, delete and update use the id from the last path segment
 * for single rows, while insert ignores the URI's form and always adds a row. Each successful
 * write notifies observers of the URI passed in. Query cursors register for notifications on their
 * URI, so loaded lists can refresh after changes. The database is obtained from DatabaseHelper on
 * each call.
 */
package hu.am2.today.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class TodayProvider extends ContentProvider {

    /**
     * TASKS and TASKS_ID are compile-time constants, so buildUriMatcher sees their values even
     * though they are declared after this field.
     */
    private static final UriMatcher URI_MATCHER = buildUriMatcher();

    private static final int TASKS = 100;
    private static final int TASKS_ID = 101;

    private static UriMatcher buildUriMatcher(){
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = TaskContract.AUTHORITY;
        matcher.addURI(authority,"task",TASKS);
        // The * wildcard matches any single segment; the id is later read from it with
        // ContentUris.parseId.
        matcher.addURI(authority,"task/*",TASKS_ID);
        return matcher;
    }

    private DatabaseHelper dbHelper;

    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        final int match = URI_MATCHER.match(uri);
        switch (match){
            case TASKS:
                // The caller's projection is not used; every cursor carries the full PROJECTION,
                // so index-based reads elsewhere stay valid.
                cursor = db.query(TaskContract.TABLE_TASKS,TaskContract.TaskColumns.PROJECTION,selection,selectionArgs,null,null,sortOrder);
                break;
            case TASKS_ID:
                long id = ContentUris.parseId(uri);
                // For a single row, the caller's selection and sort order are replaced by a match
                // on the parsed id.
                cursor = db.query(TaskContract.TABLE_TASKS,TaskContract.TaskColumns.PROJECTION, TaskContract.TaskColumns._ID+"=?",new String[]{String.valueOf(id)},null,null,null);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri "+uri);
        }

        // Ties the cursor to the request URI, so the notifyChange calls in the write methods can
        // tell its observers to reload.
        cursor.setNotificationUri(getContext().getContentResolver(),uri);

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String type;
        final int match = URI_MATCHER.match(uri);
        switch (match){
            case TASKS:
                // Directory type for the collection and item type for a single row, following the
                // platform's cursor MIME convention.
                type = "vnd.android.cursor.dir/hu.am2.today.provider/task";
                break;
            case TASKS_ID:
                type = "vnd.android.cursor.item/hu.am2.today.provider/task";
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri "+uri);
        }
        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // SQLiteDatabase.insert returns -1 on failure, and any id that is not positive is reported
        // as an SQLException.
        long id = db.insert(TaskContract.TABLE_TASKS,null,values);

        if(id > 0){
            Uri itemUri = TaskContract.TaskColumns.buildTaskUri(id);
            // Notifies on the URI passed in, not on the new item URI.
            getContext().getContentResolver().notifyChange(uri,null);
            return itemUri;
        }

        throw new SQLException("Failed to insert row "+ uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int deleted;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        switch (URI_MATCHER.match(uri)){
            case TASKS:
                deleted = db.delete(TaskContract.TABLE_TASKS,selection,selectionArgs);
                break;
            case TASKS_ID:
                long id = ContentUris.parseId(uri);
                deleted = db.delete(TaskContract.TABLE_TASKS, TaskContract.TaskColumns._ID + "=?", new String[]{String.valueOf(id)});
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri " +uri);
        }
        // Observers are notified only when at least one row was removed.
        if(deleted != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return deleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final int match = URI_MATCHER.match(uri);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Only single-row URIs are handled; an update on the collection URI falls through to the
        // exception.
        switch (match){
            case TASKS_ID:
                long id = ContentUris.parseId(uri);
                int updated = db.update(TaskContract.TABLE_TASKS,values, TaskContract.TaskColumns._ID + "=?", new String[]{String.valueOf(id)});
                if(updated > 0){
                    getContext().getContentResolver().notifyChange(uri,null);
                }
                return updated;
        }
        throw new UnsupportedOperationException("Unknown uri " + uri);
    }
}
