/*
 * Loads a list of Task objects off the main thread. doInBackground runs the caller's selection and
 * sort order against the task provider and builds one Task per cursor row. onPostExecute then
 * hands the list to the listener on the main thread. The listener is held only weakly, so if it
 * has been garbage collected before the query finishes, no one gets the result.
 */
package hu.am2.today.async;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import hu.am2.today.model.Task;
import hu.am2.today.provider.TaskContract;
import hu.am2.today.provider.TaskContract.TaskColumns;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class TaskListLoader extends AsyncTask<Void,Void,ArrayList<Task>> {

    public interface Listener {
        public void onTasksLoaded(ArrayList<Task> tasks);
    }

    /**
     * Weak, so a pending load does not keep its listener alive; it may be cleared by the time
     * results arrive.
     */
    private final WeakReference<Listener> listenerRef;
    private final ContentResolver resolver;
    private final String selection;
    private final String orderBy;
    private final String[] selectionArgs;

    public TaskListLoader(Context context, Listener listener, String selection, String[] selectionArgs, String orderBy) {
        this.listenerRef = new WeakReference<>(listener);
        this.resolver = context.getContentResolver();
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        // A null sort order falls back to task_order descending, so the highest order value comes
        // first.
        if(orderBy == null){
            this.orderBy = TaskContract.TaskColumns.TASK_ORDER + " DESC";
        }else {
            this.orderBy = orderBy;
        }
    }

    @Override
    protected ArrayList<Task> doInBackground(Void... params) {
        return loadTasks(params);
    }

    /**
     * Returns an empty list rather than null when the provider gives no cursor or no rows.
     */
    protected ArrayList<Task> loadTasks(Void... params) {
        ArrayList<Task> taskArrayList = new ArrayList<>();
        Cursor cursor = resolver.query(TaskColumns.CONTENT_URI, TaskColumns.PROJECTION, selection,selectionArgs,orderBy);
        if(cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    taskArrayList.add(new Task(cursor));
                }
            } finally {
                cursor.close();
            }
        }
        return taskArrayList;
    }

    @Override
    protected void onPostExecute(ArrayList<Task> tasks) {
        deliverResult(tasks);
    }

    /**
     * Drops the result silently if the weak reference has been cleared.
     */
    protected void deliverResult(ArrayList<Task> tasks) {
        Listener listener = listenerRef.get();
        if(listener != null) {
            listener.onTasksLoaded(tasks);
        }
    }
}
