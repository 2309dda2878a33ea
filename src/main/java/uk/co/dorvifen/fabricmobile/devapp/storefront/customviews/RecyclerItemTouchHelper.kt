/*
 * ItemTouchHelper calls this callback during gestures: onChildDraw for each frame of a swipe,
 * clearView when the row settles, and onSwiped once the swipe completes.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront.customviews

import android.graphics.Canvas
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import uk.co.dorvifen.fabricmobile.devapp.storefront.adapters.SwipableViewHolder

/**
 * Swipe callback for lists of SwipableViewHolder rows: only the row's foreground moves, so the
 * background behind it shows while swiping, and a finished swipe is passed to the listener with
 * the row's adapter position.
 */
class RecyclerItemTouchHelper(dragDirs: Int, swipeDirs: Int, private val listener: RecyclerItemTouchHelperListener) :
    ItemTouchHelper.SimpleCallback(dragDirs, swipeDirs) {

    interface RecyclerItemTouchHelperListener {
        fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int, position: Int)
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // Dragging never reorders rows, whatever dragDirs allows.
        return false
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // adapterPosition is RecyclerView.NO_POSITION (-1) when the row was removed or the data
        // changed since the last layout, and the listener receives it as is.
        listener.onSwiped(viewHolder, direction, viewHolder.adapterPosition)
    }

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                             dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        if (viewHolder is SwipableViewHolder) {
            // The default UI util translates only the foreground by dX and dY, leaving the rest of
            // the row in place.
            getDefaultUIUtil().onDraw(c, recyclerView, viewHolder.viewForeground, dX, dY, actionState, isCurrentlyActive)
        } else {
            // Other holders move as a whole, as in the default callback.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
        }
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        if (viewHolder is SwipableViewHolder) {
            // Resets the foreground's translation; without it a reused holder could keep the swipe
            // offset.
            getDefaultUIUtil().clearView(viewHolder.viewForeground)
        } else {
            super.clearView(recyclerView, viewHolder)
        }
    }
}
