/*
 * Holds one task's fields and moves them between three forms: a provider cursor row, ContentValues
 * for writes, and a Parcel. Cursor rows are read by position using the column indexes in
 * TaskContract. saveTask inserts the task when it has no id yet and otherwise updates it
 * asynchronously. It then keeps the task's alarm in step with its time. The Parcel constructor and
 * writeToParcel must keep the same field order.
 */
package hu.am2.today.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import hu.am2.today.async.TaskQueryHandler;
import hu.am2.today.provider.TaskContract.TaskColumns;
import hu.am2.today.utils.AlarmHelper;

public class Task implements Parcelable {

    private String title = "";
    private long taskTime = 0;
    private boolean favorite = false;
    private long order = 0;
    /**
     * -1 marks a task not yet stored; saveTask inserts in that case and replaces it with the row
     * id parsed from the returned URI.
     */
    private long id = -1;
    private boolean done = false;

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getTaskTime() {
        return taskTime;
    }

    public void setTaskTime(long taskTime) {
        this.taskTime = taskTime;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public void setOrder(long order) {
        this.order = order;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Task() {

    }

    public Task(long order) {
        this.order = order;
    }

    /**
     * Reads by fixed index, so the cursor must use the TaskColumns.PROJECTION column order; a
     * boolean column counts as true only when it holds exactly 1.
     */
    public Task(Cursor cursor) {
        this.id = cursor.getLong(TaskColumns.COLUMN_TASK_ID_INDEX);
        this.title = cursor.getString(TaskColumns.COLUMN_TASK_INDEX);
        this.favorite = cursor.getInt(TaskColumns.COLUMN_TASK_FAV_INDEX) == 1;
        this.order = cursor.getLong(TaskColumns.COLUMN_TASK_ORDER_INDEX);
        this.taskTime = cursor.getLong(TaskColumns.COLUMN_TASK_TIME_INDEX);
        this.done = cursor.getInt(TaskColumns.COLUMN_TASK_DONE_INDEX) == 1;
    }

    /**
     * Reads fields in the same order writeToParcel writes them: title, time, favorite, order, id,
     * done.
     */
    protected Task(Parcel in) {
        title = in.readString();
        taskTime = in.readLong();
        favorite = in.readByte() != 0;
        order = in.readLong();
        id = in.readLong();
        done = in.readByte() != 0;
    }

    /**
     * The id is left out, so the same values serve an insert, where the database assigns the key,
     * and an update addressed by id URI.
     */
    public ContentValues toContentValues(){
        ContentValues values = new ContentValues();
        values.put(TaskColumns.TASK,title);
        values.put(TaskColumns.TASK_TIME,taskTime);
        values.put(TaskColumns.TASK_FAV,favorite);
        values.put(TaskColumns.TASK_ORDER,order);
        values.put(TaskColumns.TASK_DONE,done);
        return values;
    }

    public void saveTask(Context context, ContentResolver cr) {
        // The insert runs synchronously, so the new id is known before the alarm below is keyed by
        // it.
        if(id == -1){
            Uri uri = cr.insert(TaskColumns.CONTENT_URI, this.toContentValues());
            id = ContentUris.parseId(uri);
        }else {
            // The update goes through an async handler with token -1 and no cookie, so this method
            // returns before the row is written.
            TaskQueryHandler queryHandler = new TaskQueryHandler(cr);
            queryHandler.startUpdate(-1, null, TaskColumns.buildTaskUri(id), this.toContentValues(), null, null);
        }

        // A future time gets an alarm keyed by the id; a past or current time cancels any alarm
        // for that id and turns the alert flag on instead.
        if(AlarmHelper.isInFuture(taskTime)){
            AlarmHelper.scheduleTaskAlarm(context, taskTime, (int) id);
        }else {
            AlarmHelper.cancelTaskAlarm(context, (int) id);
            AlarmHelper.setAlertEnabled(context,true);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeLong(taskTime);
        dest.writeByte((byte) (favorite ? 1 : 0));
        dest.writeLong(order);
        dest.writeLong(id);
        dest.writeByte((byte) (done ? 1 : 0));
    }

    public static final Creator<Task> CREATOR = new Creator<Task>() {

        @Override
        public Task createFromParcel(Parcel in) {
            return new Task(in);
        }

        @Override
        public Task[] newArray(int size) {
            return new Task[size];
        }
    };

}
