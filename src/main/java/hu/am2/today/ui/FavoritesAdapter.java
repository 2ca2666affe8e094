package hu.am2.today.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import hu.am2.today.R;
import hu.am2.today.async.TaskQueryHandler;
import hu.am2.today.provider.TaskContract;
import hu.am2.today.utils.AlarmHelper;
import hu.am2.today.utils.CursorRecyclerAdapter;

/**
 * Adapter for the favorite task items
 */
class FavoritesAdapter extends CursorRecyclerAdapter<FavoritesAdapter.FavoritesViewHolder> implements TaskItemCallbacks {

    /** Context for invoking services */
    final Context context;

    /** Android content resolver */
    final ContentResolver contentResolver;

    /** list order of the next task to add */
    long nextOrder;

    /**
     * Constructor of the adapter
     *
     * @param context the Context
     * @param cursor the database cursor to get task data from
     * @param contentResolver android content resolver
     * @param listView the RecyclerView showing the items
     * @param emptyView the view shown when there are no items
     * @param nextOrder the next list order of a task
     */
    FavoritesAdapter(final Context context, final Cursor cursor, final ContentResolver contentResolver,
                     final RecyclerView listView, final View emptyView, final long nextOrder) {
        super(cursor, listView, emptyView);
        this.recyclerView = listView;
        this.emptyView = emptyView;
        this.contentResolver = contentResolver;
        this.context = context;
        this.nextOrder = nextOrder;
    }

    @Override
    public void onItemMoved(final int fromPosition, final int toPosition) {
        // reordering favorites is not supported
    }

    @Override
    public void onItemSwiped(final int position) {
        // Swipe positions match cursor rows one to one, so moving the cursor here selects the
        // swiped task before any column is read.
        cursor.moveToPosition(position);

        // do other action based on checked state
        if (cursor.getInt(TaskContract.TaskColumns.COLUMN_TASK_DONE_INDEX) == 1) {
            // checked state, delete it
            final TaskQueryHandler handler = new TaskQueryHandler(contentResolver);
            // Deletes by the row id in column 0, so the request targets one task no matter what
            // position it held.
            handler.startDelete(-1, null, TaskContract.TaskColumns.buildTaskUri(cursor.getLong(TaskContract.TaskColumns.COLUMN_TASK_ID_INDEX)), null, null);
        }
        else {
            // not a checked state; delete favorite flag
            final ContentValues values = new ContentValues();
            // Only the favorite flag is cleared; the task row itself is kept.
            values.put("task_fav", false);
            final TaskQueryHandler handler = new TaskQueryHandler(contentResolver);
            handler.startUpdate(-1, null, TaskContract.TaskColumns.buildTaskUri(cursor.getLong(TaskContract.TaskColumns.COLUMN_TASK_ID_INDEX)), values, null, null);
        }
    }

    /**
     * Binds the favorite list item to the current task data
     *
     * @param holder the view holder to fill
     * @param cursor database cursor containing the current task
     */
    public void bindFavorite(final FavoritesViewHolder holder, final Cursor cursor)  {
        // initialize with view data
        holder.favoriteCheck.setText(cursor.getString(TaskContract.TaskColumns.COLUMN_TASK_INDEX));
        // A done task (column 5) shows checked.
        holder.favoriteCheck.setChecked(cursor.getInt(TaskContract.TaskColumns.COLUMN_TASK_DONE_INDEX) == 1);
    }

    @Override
    public void bindViewHolder(final FavoritesViewHolder viewHolder, final Cursor cursor) {
        bindFavorite(viewHolder, cursor);
    }

    /**
     * Inflates ViewHolder from layout xml
     *
     * @param parent the parent view group
     * @param viewType type of view to display
     *
     * @return the view holder
     */
    public FavoritesViewHolder inflateViewHolder(final ViewGroup parent, final int viewType) {
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.favorites_item, parent, false);
        return new FavoritesViewHolder(itemView);
    }

    @Override
    public FavoritesViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * View holder for the favorite list item
     */
    class FavoritesViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /** Checked text view to display data */
        final CheckedTextView favoriteCheck;

        /**
         * Constructor, finds view fields
         *
         * @param itemView the item view
         */
        FavoritesViewHolder(final View itemView) {
            super(itemView);
            favoriteCheck = (CheckedTextView) itemView.findViewById(R.id.favorites_item);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(final View v) {
            // The adapter position selects the cursor row; a stale position (the row is being
            // removed or moved) fails the move and the click is ignored.
            if (!cursor.moveToPosition(getAdapterPosition())) {
                return;
            }

            // do other action based on checked state
            if (cursor.getInt(TaskContract.TaskColumns.COLUMN_TASK_DONE_INDEX) == 1) {
                // checked state, add to task list
                final ContentValues values = new ContentValues();
                values.put("task_done", false);
                values.put("task_time", 0);
                // The task gets the current nextOrder, and the counter moves up by the same gap
                // used elsewhere, so tasks added one after another never share an order value.
                values.put("task_order", nextOrder);
                new TaskQueryHandler(contentResolver)
                        .startUpdate(-1, null, TaskContract.TaskColumns.buildTaskUri(cursor.getLong(TaskContract.TaskColumns.COLUMN_TASK_ID_INDEX)), values, null, null);
                // 1048576 (2^20) leaves room for about twenty halvings between neighbours when
                // items are later dragged between them.
                nextOrder += 1048576;
                // Turning the alert receiver on makes alarms for the re-added task take effect.
                AlarmHelper.setAlertEnabled(context, true);
            }
            else {
                // not a checked state; show message
                Snackbar.make(v, R.string.active_favorite, Snackbar.LENGTH_SHORT)
                        .show();
            }
        }
    }

}
