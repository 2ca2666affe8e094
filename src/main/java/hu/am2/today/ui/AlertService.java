/*
 * Shows a non-focusable system overlay listing tasks that are not done and whose time has passed,
 * so the user can tick them off, open the app or snooze. onCreate inflates the layout and wires
 * the buttons. Only if overlay drawing is allowed does it start an asynchronous TaskListLoader,
 * whose result arrives in onTasksLoaded. That callback either stops the service, when snoozed or
 * when nothing is due, or attaches the view to the WindowManager. Every exit goes through
 * stopSelf, and onDestroy then detaches the view if it was added and deletes done tasks that are
 * not favorites.
 */
package hu.am2.today.ui;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import hu.am2.today.R;
import hu.am2.today.async.TaskListLoader;
import hu.am2.today.async.TaskQueryHandler;
import hu.am2.today.model.Task;
import hu.am2.today.provider.TaskContract;
import hu.am2.today.utils.AlarmHelper;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * This service shows an alert overlay of undone entries.
 * User can manually check them done, or can open MainActivity.
 */
public class AlertService extends Service implements TaskListLoader.Listener {

	private WindowManager windowManager;
	private View alertView;
	/**
	 * Set just before addView, so onDestroy calls removeView only for a view that was actually
	 * attached; removing an unattached view would throw.
	 */
	private boolean overlayShown;
	/**
	 * Created in onCreate but filled only in onTasksLoaded, so its list stays null until a load
	 * finishes.
	 */
	private TaskAdapter adapter;

	@Override
	public void onCreate() {
		super.onCreate();
		super.setTheme(R.style.AppTheme);

		// Get WindowManager so we can check screen bounds and add view
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

		// Load layout for alert view
		LayoutInflater inflater = LayoutInflater.from(this);
		alertView = inflater.inflate(R.layout.alert_layout, null);

		// Setup snooze button
		FloatingActionButton dismiss = (FloatingActionButton) alertView.findViewById(R.id.snooze_fab);

		// A plain tap just stops the service; onDestroy still runs its cleanup, so tasks ticked
		// done in the overlay are deleted unless they are favorites.
		dismiss.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopSelf();
			}
		});

        dismiss.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                PopupMenu popupMenu = new PopupMenu(AlertService.this, v);

                popupMenu.inflate(R.menu.snooze_menu);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            case R.id.menu_open_app:
                                // A service has no activity task of its own, so NEW_TASK is needed
                                // to start an activity from it; CLEAR_TASK leaves MainActivity
                                // alone in that task before the overlay closes.
                                Intent openApp = new Intent(getApplicationContext(), MainActivity.class);
                                openApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(openApp);
                                stopSelf();
                                return true;
                            // Each snooze entry passes its minute count to snooze, which also
                            // stops the service.
                            case R.id.menu_15_min:
                                snooze(15);
                                return true;
                            case R.id.menu_10_min:
                                snooze(10);
                                return true;
                            case R.id.menu_5_min:
                                snooze(5);
                                return true;
                            default:
                                return false;
                        }
                    }
                });
                popupMenu.show();
                return true;
            }
        });

        // Setup RecyclerView and modifies alertView
        RecyclerView recyclerView = (RecyclerView) alertView.findViewById(R.id.alert_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);

        adapter = new TaskAdapter(getApplicationContext());
        recyclerView.setAdapter(adapter);

        // Load undone tasks that are due asynchronously, then show them in onTasksLoaded
        String selection = "task_done=? AND task_time<=?";
        // Due means task_time at or before the moment onCreate ran, and open tasks have task_done
        // 0; a task scheduled one minute later is not shown by this run.
        String[] args = new String[]{"0", String.valueOf(Calendar.getInstance().getTimeInMillis())};

        // Load tasks only if the overlay permission is granted
        if (checkOverlayPermission()) {
            // When permission is missing, checkOverlayPermission has already called stopSelf, so
            // no loader runs and onTasksLoaded is not reached.
            new TaskListLoader(getApplicationContext(), this, selection, args, null).execute();
        }
    }

    /**
     * Stores now plus min minutes under the snooze key that onTasksLoaded checks. For example,
     * snooze(10) at 14:00 saves the millis of 14:10, and any load before then stops the service at
     * once.
     */
    void snooze(int min) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, min);
        prefs.edit().putLong("snooze", cal.getTimeInMillis()).apply();
        stopSelf();
    }

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Remove view from window
		if (alertView != null && overlayShown) {
            windowManager.removeView(alertView);
        }

		// Delete all entries that marked done, and have no favorite tags
		ContentResolver cr = getContentResolver();
		// Runs on every destroy, whether the user dismissed, snoozed or opened the app, nothing
		// was due, or permission was missing. The delete is started asynchronously through
		// TaskQueryHandler with token -1 and no cookie.
		TaskQueryHandler qh = new TaskQueryHandler(cr);
		String selection = "task_done=? AND task_fav=?";
		String[] args = new String[] { "1", "0" };
		qh.startDelete(-1, null, TaskContract.TaskColumns.CONTENT_URI, selection, args);
	}

	@Override
	public void onTasksLoaded(ArrayList<Task> tasks) {
		// Preferences are read on each load, so a snooze saved by an earlier run still applies; a
		// missing key reads as 0, which is never later than now.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Do not show alert while snoozed
        if (prefs.getLong("snooze", 0) > Calendar.getInstance().getTimeInMillis()) {
            stopSelf();
            return;
        }


		// Go if there are one or more unchecked records
		if (tasks != null && tasks.size() > 0) {

			// Add a hint entry on the first run of the app
			if (prefs.getBoolean("first_run", true)) {
                Task task = new Task();
				task.setTitle(getString(R.string.first_run_hint));
				// The hint goes to the top of the same list and counts toward its size, so five
				// due tasks plus the hint make six rows and get the fixed height below.
				tasks.add(0, task);
				prefs.edit().putBoolean("first_run", false).apply();
			}

            adapter.setTasks(tasks);

			int width;
			int height;
			Point p = new Point();
			windowManager.getDefaultDisplay().getSize(p);

			// On a 1080 x 1920 screen this gives a width of 1026 and a height of 1344 pixels; the
			// int casts drop any fraction.
			width = (int) (p.x * 0.95);
			// Set height by 70% of total display height
			height = (int) (p.y * 0.70);

            // Short lists wrap their content
            if (tasks.size() <= 5)
                height = WindowManager.LayoutParams.WRAP_CONTENT;

			// Not focusable system alert window, positioned at the bottom
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height,
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
			// With BOTTOM gravity, params.y is an offset up from the bottom edge, so the overlay
			// sits 20 pixels above it, centred horizontally.
			params.gravity = Gravity.BOTTOM | Gravity.CENTER;
			params.y = 20;
			params.windowAnimations = R.style.AnimationTranslucentBelow;
			overlayShown = true;
			windowManager.addView(alertView, params);

		} else {
            // With nothing due, the alert is switched off until something enables it again, such
            // as TaskTimerReceiver.
            AlarmHelper.setAlertEnabled(getApplicationContext(), false);
            stopSelf();
		}
	}

    /**
     * Check overlay permission, and request if required. This method also stops
     * the service if the permission is missing.
     *
     * @return if permission is given, or lower SDK runs
     */
    private boolean checkOverlayPermission() {

        // Settings.canDrawOverlays exists only from Android M, so older versions skip the check
        // and return true. NEW_TASK is required because the settings screen is started from a
        // service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            Toast.makeText(this, R.string.permission, Toast.LENGTH_LONG).show();
            stopSelf();
            return false;
        } else
            return true;

    }
}
