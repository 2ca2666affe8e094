package hu.am2.today.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import hu.am2.today.R;

/**
 * Implementation of the helper to support Swipe-Dismiss gesture on the recycler view
 * and provides support to react to the movement of the view (reorder)
 */
class SwipeDeleteCallback extends ItemTouchHelper.Callback {

    /**
     * Listener for the callback
     */
    private final TaskItemCallbacks listener;

    /**
     * Indicates if we have to support dragging view to a new
     * position in the list
     */
    private final boolean longPressDragEnabled;

    /**
     * Paint object to draw the delete operation with
     */
    private final Paint paint = new Paint();

    /**
     * Icon to draw on the "deleted" side of the view
     * to allow the user to identify the action
     */
    private final Drawable deleteIcon;

    /**
     * Constant margin value to position the icon on the canvas
     */
    private final int iconMargin;

    /**
     * Reused rectangle shape to draw the swiped item
     */
    private final RectF rect = new RectF();

    /**
     * Constructor
     *
     * @param context the context to load resources with
     * @param callback the listener for the callback
     * @param longPressDragEnabled the flag to enable reorder
     */
    public SwipeDeleteCallback(final Context context, final TaskItemCallbacks callback, final boolean longPressDragEnabled) {
        // store params
        this.listener = callback;
        this.longPressDragEnabled = longPressDragEnabled;

        // setup paint
        paint.setColor(Color.RED);

        // check API and inflate icon if possible
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, the vector drawable variant is loaded; older versions use the
            // bitmap resource.
            deleteIcon = ContextCompat.getDrawable(context, R.drawable.ic_delete_white_24dp_svg);
        } else {
            deleteIcon = ContextCompat.getDrawable(context, R.drawable.ic_delete_white_24dp);
        }

        // get margin for the icon
        iconMargin = (int) context.getResources().getDimension(R.dimen.delete_margin);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // configurable through the constructor
        return longPressDragEnabled;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        // we can always delete an item with swipe
        return true;
    }

    @Override
    public int getMovementFlags(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder) {
        // UP + DOWN drag and START + END swipe
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean onMove(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder, final RecyclerView.ViewHolder target) {
        // first we have to check if the two view is the same type
        // if they are not then we won't move the view (item)
        if (viewHolder.getItemViewType() != target.getItemViewType()) {
            return false;
        }

        // notify the event
        listener.onItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        // Returning true tells ItemTouchHelper the move was accepted and the view may follow the
        // finger.
        return true;
    }

    @Override
    public void onSwiped(final RecyclerView.ViewHolder viewHolder, final int direction) {
        // notify the event
        listener.onItemSwiped(viewHolder.getAdapterPosition());
    }

    @Override
    public void onChildDraw(final Canvas c, final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder, final float dX, final float dY,
                  final int actionState, final boolean isCurrentlyActive) {
        // The superclass call translates the item view by dX, dY; the red area is then drawn
        // behind it.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

        // check which state we are being called
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            final View itemView = viewHolder.itemView;
            final int itemHeight = itemView.getBottom() - itemView.getTop();
            final int intrinsicWidth = deleteIcon.getIntrinsicWidth();
            final int intrinsicHeight = deleteIcon.getIntrinsicHeight();

            // bounds of the swiped area and the icon, empty while not moved
            int iconRight = 0;
            int iconLeft = 0;
            int left = 0;
            int right = 0;

            // check in which direction we are swiping
            if (dX > 0) {
                left = itemView.getLeft();
                // Swiping right with dX 120 from left 0 paints 0..120, and the icon starts
                // iconMargin in from the left edge.
                right = left + (int) dX;
                iconLeft = left + iconMargin;
                iconRight = iconLeft + intrinsicWidth;
            } else if (dX < 0) {
                right = itemView.getRight();
                // Swiping left with dX -120 from right 1080 paints 960..1080, and the icon ends
                // iconMargin in from the right edge.
                left = right + (int) dX;
                iconRight = right - iconMargin;
                iconLeft = iconRight - intrinsicWidth;
            }

            // draw rectangle of the item
            rect.set(left, itemView.getTop(), right, itemView.getBottom());
            c.drawRect(rect, paint);

            // draw the icon on the "deleted" side
            final int iconTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
            final int iconBottom = iconTop + intrinsicHeight;
            deleteIcon.setBounds(iconLeft, iconTop, iconRight, iconBottom);
            deleteIcon.draw(c);
        }
    }
}
