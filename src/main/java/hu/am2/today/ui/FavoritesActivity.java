/*
 * Lists tasks marked favorite, loaded by a CursorLoader from the task provider and shown through
 * FavoritesAdapter, with swipe handling attached through ItemTouchHelper. The loader callbacks
 * only swap cursors into the adapter. The adapter is also given the list, the empty view and the
 * order value from the caller.
 */
package hu.am2.today.ui;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import hu.am2.today.R;
import hu.am2.today.provider.TaskContract;

public class FavoritesActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {
	private FavoritesAdapter favoritesAdapter;
	private AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.favorites_layout);

		// Toolbar settings.
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		// Setup Ad
		adView = (AdView) findViewById(R.id.adView3);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		RecyclerView list = (RecyclerView) findViewById(R.id.favorites_list);

		// Get order value passed by the caller
		long order = getIntent().getLongExtra("hu.am2.today.extra.ORDER", 0);
		list.setLayoutManager(new LinearLayoutManager(this));
		View emptyView = findViewById(R.id.empty_list_view);
		list.setHasFixedSize(true);
		// The adapter starts with a null cursor; rows appear only after onLoadFinished swaps one
		// in.
		favoritesAdapter = new FavoritesAdapter(this, null, getContentResolver(), list, emptyView, order);

		// Same SwipeDeleteCallback as MainActivity uses, on this activity's adapter, but
		// constructed with false where MainActivity passes true.
		SwipeDeleteCallback callback = new SwipeDeleteCallback(this, favoritesAdapter, false);
		ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
		touchHelper.attachToRecyclerView(list);

		list.setAdapter(favoritesAdapter);

		// Loader id 0 is served by onCreateLoader below; LoaderManager hands an existing loader
		// back after a configuration change instead of creating a new one.
		getLoaderManager().initLoader(0, null, this);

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

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Selects rows whose task_fav is 1, sorted ascending by the task column, using the
		// provider's standard projection.
		return new CursorLoader(this, TaskContract.TaskColumns.CONTENT_URI, TaskContract.TaskColumns.PROJECTION,
				"task_fav=?", new String[] { "1" }, "task ASC");
	}


	public void setCursor(Loader<Cursor> loader, Cursor cursor) {
		favoritesAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		setCursor(loader, data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference to a cursor the loader is about to release.
		favoritesAdapter.swapCursor(null);
	}
}
