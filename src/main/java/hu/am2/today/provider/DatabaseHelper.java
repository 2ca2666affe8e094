/*
 * Creates and opens the SQLite file behind the task provider. onCreate builds the tasks table with
 * an autoincrementing key and five NOT NULL columns. onUpgrade drops that table and recreates it,
 * so a version bump discards all stored tasks.
 */
package hu.am2.today.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "today.db";
    /**
     * Raising this number triggers onUpgrade on the next open, which wipes the tasks table.
     */
    private static final int DB_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TaskContract.TABLE_TASKS + " ("
                + TaskContract.TaskColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + TaskContract.TaskColumns.TASK + " TEXT NOT NULL, "
                + TaskContract.TaskColumns.TASK_TIME + " INTEGER NOT NULL, "
                + TaskContract.TaskColumns.TASK_ORDER + " INTEGER NOT NULL, "
                + TaskContract.TaskColumns.TASK_FAV + " INTEGER NOT NULL, "
                + TaskContract.TaskColumns.TASK_DONE + " INTEGER NOT NULL"
                + " );");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TaskContract.TABLE_TASKS);
        onCreate(db);
    }
}
