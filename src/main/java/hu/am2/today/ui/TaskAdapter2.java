package hu.am2.today.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import hu.am2.today.R;
import hu.am2.today.async.TaskQueryHandler;
import hu.am2.today.model.Task;
import hu.am2.today.provider.TaskContract;
import hu.am2.today.utils.AlarmHelper;
import hu.am2.today.utils.CursorRecyclerAdapter;

/**
 * Adapter for the main task list; row order comes from the cursor's order column (index 2),
 * highest first.
 */
class TaskAdapter2 extends CursorRecyclerAdapter<TaskAdapter2.TaskViewHolder> implements TaskItemCallbacks {

    final Context context;

    @Override
    public TaskViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    TaskAdapter2(final Cursor cursor, final Context context, final RecyclerView recyclerView, final View emptyView) {
        super(cursor, recyclerView, emptyView);
        this.context = context;
    }

    public void bindTask(final TaskViewHolder holder, final Cursor cursor) {

        // initialize views
        holder.nameText.setText(cursor.getString(TaskContract.TaskColumns.COLUMN_TASK_INDEX));

        // check if task has an alarm
        long time = cursor.getLong(TaskContract.TaskColumns.COLUMN_TASK_TIME_INDEX);

        // Only a time after now counts as an alarm; 0 and past times show the plain icon with no
        // time text.
        if (AlarmHelper.isInFuture(time)) {
            // this task has an alarm
            holder.alarmText.setVisibility(View.VISIBLE);

            // set task date and time
            String dateString = AlarmHelper.formatDate(time);
            String timeString = AlarmHelper.formatTime(time);
            holder.alarmText.setText(dateString + " @ " + timeString);

            // set icon
            holder.statusIcon.setImageResource(R.drawable.checkmark);
        } else {
            // this task is plain
            holder.alarmText.setVisibility(View.GONE);
            holder.statusIcon.setImageResource(R.drawable.checkmark_full);
        }
    }

    class TaskViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final TextView nameText;
        final TextView alarmText;
        final ImageView statusIcon;

        TaskViewHolder(final View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.task_name);
            alarmText = (TextView) itemView.findViewById(R.id.alarm_time);
            statusIcon = (ImageView) itemView.findViewById(R.id.status_icon);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(final View v) {
            // a stale position (the row is being removed or moved) ignores the click
            if (!cursor.moveToPosition(getAdapterPosition())) {
                return;
            }
            final Intent intent = new Intent(context, TaskActivity.class);
            // The task id from column 0 is passed so TaskActivity opens that task.
            intent.putExtra("hu.am2.today.extra.TASK", cursor.getLong(TaskContract.TaskColumns.COLUMN_TASK_ID_INDEX));
            context.startActivity(intent);
        }
    }

    @Override
    public void bindViewHolder(final TaskViewHolder holder, final Cursor cursor) {
        bindTask(holder, cursor);
    }
    /**
     * Inflates ViewHolder from layout xml
     *
     * @param parent the parent view group
     * @param viewType type of view to display
     *
     * @return the view holder
     */
    public TaskViewHolder inflateViewHolder(final ViewGroup parent, final int viewType) {
        final View itemView = LayoutInflater.from(context).inflate(R.layout.task_item, parent, false);
        return new TaskViewHolder(itemView);
    }

    @Override
    public void onItemMoved(final int fromPosition, final int toPosition) {
        // only if position changes
        if (fromPosition != toPosition) {
            // gather order data
            cursor.moveToPosition(fromPosition);
            final long draggedId = cursor.getLong(TaskContract.TaskColumns.COLUMN_TASK_ID_INDEX);
            long draggedOrder;

            // get order based on conditions
            if (toPosition == 0) {
                cursor.moveToFirst();
                // Dropped at the top: one gap (1048576) above the current first order, e.g.
                // 3145728 becomes 4194304.
                draggedOrder = cursor.getLong(TaskContract.TaskColumns.COLUMN_TASK_ORDER_INDEX) + 1048576;
            }
            else if (toPosition == getItemCount() - 1) {
                // reached the end
                cursor.moveToLast();
                // Dropped at the bottom: one gap below the last order, which may go negative.
                draggedOrder = cursor.getLong(TaskContract.TaskColumns.COLUMN_TASK_ORDER_INDEX) - 1048576;
            }
            else {
                // calculate average of the new neighbours; moving down, the row at toPosition
                // ends up above the dragged one
                final int above = fromPosition < toPosition ? toPosition : toPosition - 1;
                cursor.moveToPosition(above);
                final long previousOrder = cursor.getLong(TaskContract.TaskColumns.COLUMN_TASK_ORDER_INDEX);
                cursor.moveToPosition(above + 1);
                final long nextOrder = cursor.getLong(TaskContract.TaskColumns.COLUMN_TASK_ORDER_INDEX);
                // Midpoint of the neighbours, e.g. 2097152 and 1048576 give 1572864; after
                // repeated halving of the same gap the two orders become equal and their relative
                // order is lost.
                draggedOrder = (previousOrder + nextOrder) / 2;
            }

            // persist order
            final ContentValues values = new ContentValues();
            values.put("task_order", draggedOrder);
            new TaskQueryHandler(context.getContentResolver())
                    .startUpdate(-1, null, TaskContract.TaskColumns.buildTaskUri(draggedId), values, null, null);
        }
    }

    @Override
    public void onItemSwiped(final int position) {
        // gather data from cursor and create a task object for restore function
        cursor.moveToPosition(position);
        // The row is copied into a Task before the change so the Snackbar undo can restore it
        // after the cursor has changed.
        final Task task = new Task(cursor);

        // a favorite task is marked done, a plain task is deleted
        if (task.isFavorite()) {
            // mark task done
            final ContentValues values = new ContentValues();
            values.put("task_done", true);
            // Clearing the time to 0 drops the alarm, since isInFuture treats 0 as no alarm.
            values.put("task_time", 0);
            new TaskQueryHandler(context.getContentResolver())
                    .startUpdate(-1, null, TaskContract.TaskColumns.buildTaskUri(task.getId()), values, null, null);
        } else {
            // delete selected task
            new TaskQueryHandler(context.getContentResolver())
                    .startDelete(-1, null, TaskContract.TaskColumns.buildTaskUri(task.getId()), null, null);
        }

        // notify and handle undo
        Snackbar.make(recyclerView, R.string.task_delete, Snackbar.LENGTH_SHORT)
                .setAction(R.string.undo, new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        restoreTask(task);
                    }
                })
                .show();
    }

    /**
     * @return the order value of a new task or 0 if this is the first on the list
     */
    long getNextOrder() {
        // Empty list gives 0; otherwise one gap above the top order, so a new task goes first.
        long nextOrder = 0;
        if (getItemCount() > 0) {
            cursor.moveToFirst();
            nextOrder = cursor.getLong(TaskContract.TaskColumns.COLUMN_TASK_ORDER_INDEX) + 1048576;
        }
        return nextOrder;
    }

    /**
     * Restores deleted task
     *
     * @param task the task serialized into the object
     */
    void restoreTask(final Task task) {
        if (task != null) {
            // task available, check action
            if (task.isFavorite()) {
                // restore task as undone
                ContentValues values = new ContentValues();
                // Undo for a favorite clears the done flag and brings back the alert time.
                values.put("task_done", false);
                values.put("task_time", task.getTaskTime());
                new TaskQueryHandler(context.getContentResolver())
                        .startUpdate(-1, null, TaskContract.TaskColumns.buildTaskUri(task.getId()), values, null, null);
            } else {
                // restore plain task
                ContentValues values = task.toContentValues();
                new TaskQueryHandler(context.getContentResolver())
                        .startInsert(-1, null, TaskContract.TaskColumns.CONTENT_URI, values);
            }

            // enable alarm system
            AlarmHelper.setAlertEnabled(context, true);
        }
    }
}
