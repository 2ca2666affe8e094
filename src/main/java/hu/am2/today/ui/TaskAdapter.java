/*
 * Backs the overlay list in AlertService with an ArrayList of tasks passed in through setTasks.
 * Tapping a row flips that task's done flag in the list. For tasks with a provider row it also
 * starts an asynchronous update, then redraws. The list is never reloaded, so a tap shows at once,
 * and AlertService removes done non-favorite tasks when it is destroyed.
 */
package hu.am2.today.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hu.am2.today.R;
import hu.am2.today.async.TaskQueryHandler;
import hu.am2.today.model.Task;
import hu.am2.today.provider.TaskContract;

import java.util.ArrayList;

/**
 * Provide {@link RecyclerView.Adapter} for {@link AlertService}
 */
class TaskAdapter extends RecyclerView.Adapter<TaskAdapter.TaskViewHolder> {

    final ContentResolver contentResolver;
	/**
	 * Null until setTasks runs; the count method returns 0 for null, so an empty adapter draws no
	 * rows.
	 */
	ArrayList<Task> tasks;

	TaskAdapter(Context context) {
		this.contentResolver = context.getContentResolver();
	}

	// Creates the view holder of an alert item
	@Override
	public TaskViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.alert_item, parent, false);
		return new TaskViewHolder(v);
	}

	// Binds a task, done tasks are struck through and grayed
	@Override
	public void onBindViewHolder(TaskViewHolder holder, int position) {
		Task task = tasks.get(position);
		holder.label.setText(task.getTitle());

		if (task.isDone()) {
			// Rows are recycled, so both branches set the strike-through flag explicitly: it is
			// OR-ed in for done tasks and masked out otherwise, leaving other paint flags intact.
			holder.label.setPaintFlags(holder.label.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			holder.label.setTextColor(Color.LTGRAY);

		} else {
			holder.label.setPaintFlags(holder.label.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
			holder.label.setTextColor(Color.WHITE);
		}

	}

	// Number of tasks
	@Override
	public int getItemCount() {
		return tasks == null ? 0 : tasks.size();
	}

	public void setTasks(ArrayList<Task> arrayList) {
		this.tasks = arrayList;
		notifyDataSetChanged();
	}

	class TaskViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		final TextView label;

		TaskViewHolder(View itemView) {
			super(itemView);
			label = (TextView) itemView.findViewById(R.id.alert_task_view);
			label.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
            // Toggle UI and db, then notify change;
			Task task = tasks.get(getAdapterPosition());

			task.setDone(!task.isDone());

			// Id -1 means the task has no provider row, so only the in-memory flag changes.
			if (task.getId() != -1) {

				ContentValues values = new ContentValues();
				// Stored through ContentValues.put(String, Boolean). Selection and arguments stay
				// null because the URI already names the single task.
				values.put("task_done", task.isDone());
				// Update done state of the task
                TaskQueryHandler qh = new TaskQueryHandler(contentResolver);
				qh.startUpdate(-1, null, TaskContract.TaskColumns.buildTaskUri(task.getId()),
						values, null, null);
			}

			// Notify UI.
			TaskAdapter.this.notifyDataSetChanged();
		}
	}
}
