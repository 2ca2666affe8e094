/*
 * Defines the names shared by the provider, the database helper and clients: the authority, table
 * name, task URI, column names, and a fixed projection with matching positional indexes. Clients
 * read cursor columns by those indexes, so PROJECTION and the index constants must change
 * together.
 */
package hu.am2.today.provider;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

public class TaskContract {

    static final String AUTHORITY = "hu.am2.today.provider";

    static final String TABLE_TASKS = "tasks";

    static final Uri BASE_URI = Uri.parse("content://"+AUTHORITY);

    public static final class TaskColumns implements BaseColumns{
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("task").build();

        public static final String TASK = "task";
        public static final String TASK_TIME = "task_time";
        public static final String TASK_ORDER = "task_order";
        public static final String TASK_FAV = "task_fav";
        public static final String TASK_DONE = "task_done";

        /**
         * These are positions within PROJECTION, not in the table; task time is index 4 because
         * TASK_TIME is the fifth entry.
         */
        public static final int COLUMN_TASK_ID_INDEX = 0;
        public static final int COLUMN_TASK_INDEX = 1;
        public static final int COLUMN_TASK_ORDER_INDEX = 2;
        public static final int COLUMN_TASK_FAV_INDEX = 3;
        public static final int COLUMN_TASK_TIME_INDEX = 4;
        public static final int COLUMN_TASK_DONE_INDEX = 5;

        public static final String[] PROJECTION ={_ID,TASK,TASK_ORDER,TASK_FAV,TASK_TIME,TASK_DONE};

        /**
         * Id 7 gives the task URI plus /7, which the provider matches as a single row.
         */
        public static Uri buildTaskUri(long taskId){
            return ContentUris.withAppendedId(CONTENT_URI,taskId);
        }
    }

}
