/*
 * Home screen listing tasks that are not done. A CursorLoader sorts them by task_order descending
 * and swaps each cursor into TaskAdapter2, which has a swipe callback attached. The floating
 * button opens TaskActivity for a new task; a long press on it, or the favorites menu item, opens
 * FavoritesActivity. Both pass mainAdapter.getNextOrder() under the ORDER extra. From Android M
 * on, every onCreate also asks for overlay permission if it is missing, which AlertService needs
 * in order to draw.
 */
package hu.am2.today.ui;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import hu.am2.today.R;
import hu.am2.today.provider.TaskContract;

public class MainActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {
	TaskAdapter2 mainAdapter;
	private AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

        // Toolbar settings.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Setup Ad
		adView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		RecyclerView mainList = (RecyclerView) findViewById(R.id.recycler_view);
		mainList.setLayoutManager(new LinearLayoutManager(this));
		View emptyView = findViewById(R.id.empty_view);
		mainList.setHasFixedSize(true);
		// Starts with a null cursor; onLoadFinished fills it and onLoaderReset empties it again.
		mainAdapter = new TaskAdapter2(null, this, mainList, emptyView);
		mainList.setAdapter(mainAdapter);

		// Passes true here, where FavoritesActivity passes false; the callback works on the same
		// adapter that shows the list.
		SwipeDeleteCallback callback = new SwipeDeleteCallback(this, mainAdapter, true);
		ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
		touchHelper.attachToRecyclerView(mainList);

		setupFab();

		// Loader id 0 is served by onCreateLoader. The permission request runs on every onCreate,
		// so a user who declined is asked again each time the activity is recreated.
		getLoaderManager().initLoader(0, null, this);
		requestOverlayPermission();
	}

	@Override
	protected void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();

	}

	@Override
	protected void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}

	/**
	 * Set up Floating Action Button.
	 */
	private void setupFab() {
		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.new_task_fab);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), TaskActivity.class);
				// TaskActivity reads this extra with getLong and uses it directly as the new
				// task's order, skipping its own query for the top order.
				i.putExtra("hu.am2.today.extra.ORDER", mainAdapter.getNextOrder());
				startActivity(i);
			}

		});

		// Returning true consumes the long press, so a plain click is not also delivered.
		fab.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
                openFavorites();
				return true;
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean superCall;
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menu_favorites:
			openFavorites();

			// True marks the item as handled; every other item goes to the superclass.
			superCall =  true;
			break;

		default:
			superCall =  super.onOptionsItemSelected(item);
			break;
		}
		return superCall;
	}

    private void requestOverlayPermission() {
        // Settings.canDrawOverlays exists only from Android M, so earlier versions make no
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            // Navigate to the overlay permission settings of the app
            Intent targetIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            // Request code 0 is what onActivityResult checks to recognise the return from this
            // settings screen.
            startActivityForResult(targetIntent, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result code is ignored: the permission is read again directly, and the toast appears
        // only if it is still missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && requestCode == 0 && !Settings.canDrawOverlays(this))
            Toast.makeText(this, R.string.permission, Toast.LENGTH_LONG).show();
    }

    void openFavorites() {
        Intent favoritesIntent = new Intent(getApplicationContext(), FavoritesActivity.class);
        // Same extra as the new-task button, so FavoritesActivity receives the same order value.
        favoritesIntent.putExtra("hu.am2.today.extra.ORDER", mainAdapter.getNextOrder());
        startActivity(favoritesIntent);
    }

	/**
	 * Load entries asynchronously, where task_done equals to false.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Select uncompleted tasks, and order by task order
		return new CursorLoader(this, TaskContract.TaskColumns.CONTENT_URI, TaskContract.TaskColumns.PROJECTION,
				"task_done=?", new String[] { "0" }, "task_order DESC");
	}

	/**
	 * Hands each new cursor to the adapter. With task_order DESC, the task with the highest order
	 * comes first; that is the order TaskActivity.createNewTask gives a new task.
	 */
	public void setCursor(Loader<Cursor> loader, Cursor data) {
		mainAdapter.swapCursor(data);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		setCursor(loader, data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Clearing the cursor keeps the adapter from reading one the loader is releasing.
		mainAdapter.swapCursor(null);
	}
}
