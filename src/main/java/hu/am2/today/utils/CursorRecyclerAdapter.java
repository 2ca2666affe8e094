package hu.am2.today.utils;

import android.database.Cursor;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A Cursor Recycler Adapter.
 * It allows simple swapping of the underlying cursor that will be displayed by this adapter.
 *
 */
public abstract class CursorRecyclerAdapter<MyViewHolder extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<MyViewHolder> {

    /** Android Cursor data source */
    protected Cursor cursor;

    /** Flag indicating if data is valid */
    protected boolean dataValid;

    /** Index of the column that represents the primary key of an item */
    protected int rowIdColumn;

    /** View used as an empty view */
    protected View emptyView;

    /** View that process data */
    protected RecyclerView recyclerView;

    /**
     * Constructor that sets up <code>rowIdColumn</code> and <code>dataValid</code> flag
     * @param cursor the cursor to use initially
     * @param listView the recycler view showing the items
     * @param emptyView the view shown when there are no items
     */
    public CursorRecyclerAdapter(final Cursor cursor, final RecyclerView listView, final View emptyView) {
        updateCursor(cursor);
        this.recyclerView = listView;
        this.emptyView = emptyView;
    }

    /**
     * Sets up member properties based on cursor
     *
     * @param cursor the android data source
     */
    protected void updateCursor(final Cursor cursor) {
        final boolean valid = cursor != null;
        dataValid = valid;
        this.cursor = cursor;
        // A null cursor leaves the column index at -1 and dataValid false, so the item count is 0.
        rowIdColumn = valid ? cursor.getColumnIndexOrThrow("_id") : -1;
        // Stable ids require getItemId to return the _id column, which is why that column must
        // exist.
        setHasStableIds(true);
    }

    /**
     * Bind the view holder with current cursor data and must be implemented by derived classes
     *
     * @param holder the actual view holder
     * @param cursor the data to display
     */
    public abstract void bindViewHolder(final MyViewHolder holder, final Cursor cursor);

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        if (!dataValid) {
            throw new IllegalStateException("Invalid cursor!");
        }

        // A failed move means the position is outside the cursor, which points to a stale count,
        // so it throws instead of binding wrong data.
        final boolean movedToPosition = cursor.moveToPosition(position);

        if (!movedToPosition) {
            throw new IllegalStateException("Failed to move cursor to position: " + position);
        }
        bindViewHolder(holder, cursor);
    }

    @Override
    public int getItemCount() {
        final int itemCount;
        if (dataValid && cursor != null) {
            itemCount = cursor.getCount();
        }
        else {
            itemCount = 0;
        }
        return itemCount;
    }

    @Override
    public long getItemId(final int position) {
        final long itemId;
        if (hasStableIds() && dataValid && cursor != null && cursor.moveToPosition(position)) {
            itemId = cursor.getLong(rowIdColumn);
        }
        else {
            // Rows without a valid cursor all report id 0.
            itemId = 0;
        }
        return itemId;
    }

    /**
     * Change the underlying cursor to a new cursor. If there is an existing cursor it
     * will be closed.
     *
     * @param cursor the new cursor to be used
     */
    public void changeCursor(final Cursor cursor) {
        final Cursor temp = swapCursor(cursor);
        if (temp != null) {
            temp.close();
        }
    }

    /**
     * Swap in a new Cursor, returning the old Cursor. The returned old Cursor is <em>not</em>
     * closed.
     *
     * @param newCursor The new cursor to be used.
     * @return Returns the previously set Cursor, or null if there was not one.
     * If the given new Cursor is the same instance is the previously set
     * Cursor, null is also returned.
     */
    public Cursor swapCursor(final Cursor newCursor) {
        final Cursor oldCursor;

        // set up cursor data if new is not the same instance as the current one
        if (newCursor != cursor) {
            oldCursor = cursor;
            // The old count is taken before replacing the cursor; the removal notice for a null
            // cursor needs it.
            final int oldItemCount = getItemCount();
            cursor = newCursor;
            if (newCursor != null) {
                rowIdColumn = newCursor.getColumnIndexOrThrow("_id");
                dataValid = true;
                // if we have any data, don't show the empty view(s)
                if(getItemCount() > 0) {
                    recyclerView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                    notifyDataSetChanged();
                }
                else {
                    notifyDataSetChanged();
                    // The empty view is shown with a delay so the list can finish updating first.
                    showEmptyView();
                }
                // notify the observers about the new cursor
                notifyDataSetChanged();
            } else {
                rowIdColumn = -1;
                dataValid = false;
                // notify the observers about the lack of a data set
                notifyItemRangeRemoved(0, oldItemCount);
                // show empty view(s)
                showEmptyView();

            }

        } else {
            // same cursor does not need to be changed
            oldCursor = null;
        }
        return oldCursor;
    }

    /**
     * Hides the recycler view and shows the <code>emptyView</code> after a short delay
     */
    private void showEmptyView() {
        final Runnable emptyRunnable = new Runnable() {
            @Override
            public void run() {
                // rows may have been swapped in during the delay
                if (getItemCount() == 0) {
                    recyclerView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        };
        // The 100 ms delay runs on the calling thread's looper, so this must be called from a
        // thread that has one, such as the UI thread.
        new Handler().postDelayed(emptyRunnable, 100);
    }

}
