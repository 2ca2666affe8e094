/*
 * Editor for a single Task held in the task field, which every screen action reads and changes.
 * The task comes from saved state after recreation, from shared plain text, from an existing row
 * named by the TASK extra, from the ORDER extra, or as a fresh task placed above the top undone
 * one. Title, favorite flag and alert time change only on that object. They are written through
 * Task.saveTask from the save button or the Home action alone. The date and time pickers report
 * back through onDateSet and onTimeSet, each changing only its own part of the stored time.
 */
package hu.am2.today.ui;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TimePicker;

import hu.am2.today.R;
import hu.am2.today.model.Task;
import hu.am2.today.provider.TaskContract;
import hu.am2.today.utils.AlarmHelper;

import java.util.Calendar;

/**
 * Creates or edits a single task.
 */
public class TaskActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

	/**
	 * Null until onCreateOptionsMenu runs, which may happen after the task is loaded, so
	 * updateFavoriteIcon is called from both places.
	 */
	private Menu menu;
	private EditText nameEdit;
	private ImageButton scheduleButton;
	private View alertActiveView;
	private Button dateButton, timeButton;

	private Task task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.task_edit);

        // Toolbar settings.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		scheduleButton = (ImageButton) findViewById(R.id.schedule);
		alertActiveView = findViewById(R.id.alert_active_view);
		dateButton = (Button) findViewById(R.id.date_btn);
		timeButton = (Button) findViewById(R.id.time_btn);

		nameEdit = (EditText) findViewById(R.id.dialog_task_name);

		// Restore task from the saved state
		if (savedInstanceState != null) {
			// The parcel written in onSaveInstanceState brings back unsaved time and favorite
			// edits without querying the provider again.
			task = savedInstanceState.getParcelable("state_extra");

			// Show alert time, if it is in the future
			if (AlarmHelper.isInFuture(task.getTaskTime()))
				showAlert(task.getTaskTime());

		} else
			loadTaskFromIntent();
	}

	private void loadTaskFromIntent() {
		// Check if calling intent has an extra internal task reference.
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();

		// If this is from the share menu, handle it separately
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			// Shared content always starts a new task placed above the top undone task; only
			// text/plain content with a non-null text fills the name.
			createNewTask();
			if ("text/plain".equals(type)) {
				String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
				if (sharedText != null) {
					setNameText(sharedText);
				}
			}

		} else {
			// Otherwise check the extras of the intent
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// Edit an existing task
				if (bundle.containsKey("hu.am2.today.extra.TASK")) {
					long id = bundle.getLong("hu.am2.today.extra.TASK");
					// Query a single task from task ID
					Cursor cursor = getContentResolver().query(TaskContract.TaskColumns.buildTaskUri(id), null, null,
							null, null);

					if (cursor != null)
						try {
							if (cursor.moveToFirst()) {
								task = new Task(cursor);
								setNameText(task.getTitle());
								updateFavoriteIcon();

								// Show alert time, if it is in the future
								long actualTime = task.getTaskTime();

								if (AlarmHelper.isInFuture(actualTime))
									showAlert(actualTime);

								// Returning here skips createNewTask. If the id matches no row,
								// the cursor is still closed and control falls through to create a
								// blank task.
								return;
							}

						} finally {
							cursor.close();
						}

				} else if (bundle.containsKey("hu.am2.today.extra.ORDER")) {
					// No query is made: the caller's order is used as it is.
					long order = bundle.getLong("hu.am2.today.extra.ORDER");
					// Create a new Task instance with the given order
					task = new Task(order);
                    return;
				}
			}
            // Reached when there are no extras, when the extras carry neither key, or when the
            // TASK id had no row.
            createNewTask();
		}
	}

    /**
     * Fetches only the largest task_order among undone tasks; when there are none, the task keeps
     * the order new Task() gave it.
     */
    private void createNewTask() {
        task = new Task();
        // Set order based on the last undone task
        Cursor cursor = getContentResolver().query(
                TaskContract.TaskColumns.CONTENT_URI,
                new String[]{"task_order"},
                "task_done=?",
                new String[]{"0"},
                "task_order DESC LIMIT 1");

        if (cursor != null)
            try {
                // For example, a top order of 2097152 gives the new task 3145728, so it comes
                // first in MainActivity's descending list.
                if (cursor.moveToFirst())
                    task.setOrder(cursor.getLong(TaskContract.TaskColumns.COLUMN_TASK_ORDER_INDEX) + 1048576L);
            }
            finally {
                cursor.close();
            }
    }

	public void saveTask(View view) {
		// An existing task may be saved with an empty name; only a new task, with id -1, needs
		// one.
		if (nameEdit.getText().length() == 0 && task.getId() == -1) {
			// A new task without a name is not saved
			Snackbar.make(nameEdit, R.string.empty_task, Snackbar.LENGTH_SHORT)
					.show();

		} else {
			task.setTitle(nameEdit.getText().toString());
			// Edits reach the provider only through this method and the Home action; the task is
			// written before the activity finishes.
			task.saveTask(getApplicationContext(), getContentResolver());
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.task_menu, menu);

		this.menu = menu;
		updateFavoriteIcon();
		return true;
	}

	private void setNameText(String text) {
		nameEdit.setText(text);
		nameEdit.setSelection(text.length());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. Home saves the task before closing.
		boolean superCall;
		int id = item.getItemId();
		switch (id) {
        case android.R.id.home:
            // Home works like save, except that an unnamed new task is dropped silently instead of
            // showing the snackbar.
            if (task.getId() == -1 && nameEdit.getText().length() == 0)
                finish();
            else {
                task.setTitle(nameEdit.getText().toString());
                task.saveTask(getApplicationContext(), getContentResolver());
                finish();
            }
            superCall = true;
            break;
		case R.id.menu_favorite:
			// Only the in-memory flag flips; the provider sees it when the task is saved.
			task.setFavorite(!task.isFavorite());
			updateFavoriteIcon();
			superCall = true;
			break;
		default:
			superCall = super.onOptionsItemSelected(item);
			break;
		}
		return superCall;
	}

	// Persist edit in case of screen rotation
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The whole task is parcelled under state_extra, the same key onCreate reads back.
		outState.putParcelable("state_extra", task);
		super.onSaveInstanceState(outState);
	}

	private void updateFavoriteIcon() {
		// Returns quietly until both the menu and the task exist, because either may be set up
		// first.
		if (menu == null)
			return;
		MenuItem favoriteItem = menu.findItem(R.id.menu_favorite);
		if (task == null)
			return;
		favoriteItem.setIcon(task.isFavorite() ? R.drawable.ic_star_task_edit_24dp
				: R.drawable.ic_star_task_edit_border_24dp);
	}

	/**
	 * Shows scheduler form views, and by default set it to be tomorrow, 8 a.m.
	 */
	public void setActiveTime(View view) {
		// Example: tapped at 21:30 on the 3rd, this gives the 4th at 08:00; adding to DAY_OF_MONTH
		// rolls into the next month when needed.
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		tomorrow.set(Calendar.HOUR_OF_DAY, 8);
		tomorrow.set(Calendar.MINUTE, 0);
		long tomorrowMillis = tomorrow.getTimeInMillis();
		task.setTaskTime(tomorrowMillis);
		showAlert(tomorrowMillis);
	}

	private void showAlert(long millis) {
		alertActiveView.setVisibility(View.VISIBLE);
		scheduleButton.setVisibility(View.GONE);

		// Serves both a new schedule and a restored or loaded one; the buttons show the same
		// millis the task holds.
		dateButton.setText(AlarmHelper.formatDate(millis));
		timeButton.setText(AlarmHelper.formatTime(millis));
	}

	public void dateClick(View view) {
		DatePickerFragment newFragment = new DatePickerFragment();
		// The picker opens on the task's stored time, so it starts from the scheduled date.
		newFragment.setTimestamp(task.getTaskTime());
		newFragment.show(getSupportFragmentManager(), "date_picker");
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		// Only year, month and day change; the stored hour and minute stay. Picking the 10th for
		// an 08:00 alert on the 4th gives the 10th at 08:00.
		Calendar cal = AlarmHelper.getCalendar(task.getTaskTime());
		cal.set(year, month, day);
		task.setTaskTime(cal.getTimeInMillis());
		dateButton.setText(AlarmHelper.formatDate(cal.getTimeInMillis()));
	}

	public void timeClick(View view) {
		TimePickerFragment newFragment = new TimePickerFragment();
		newFragment.setTime(task.getTaskTime());
		newFragment.show(getSupportFragmentManager(), "time_picker");

	}

	@Override
	public void onTimeSet(TimePicker view, int hour, int minute) {
		Calendar cal = AlarmHelper.getCalendar(task.getTaskTime());
		// The reverse of onDateSet: the date stays and only hour and minute are replaced.
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		task.setTaskTime(cal.getTimeInMillis());
		timeButton.setText(AlarmHelper.formatTime(cal.getTimeInMillis()));
	}

	public void cancelAlert(View view) {
		scheduleButton.setVisibility(View.VISIBLE);
		alertActiveView.setVisibility(View.GONE);
		// A time of 0 is what this activity stores when no alert is set.
		task.setTaskTime(0);
	}
}
