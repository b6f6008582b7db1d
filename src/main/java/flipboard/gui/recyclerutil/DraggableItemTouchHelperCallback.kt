package flipboard.gui.recyclerutil

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper

/**
 * Drag to reorder for an [adapter]: rows that the adapter lets be dragged move in every direction
 * in a grid, up and down in a list; each step of the drag is passed to onItemMove, and the drop to
 * onItemDrop with where the drag started and where it ended.
 */
class DraggableItemTouchHelperCallback(private val adapter: DraggableItemTouchHelperAdapter,
                                       private val layoutManager: LinearLayoutManager,
                                       private val longPressDragEnabled: Boolean) : ItemTouchHelper.Callback() {

    interface DraggableItemTouchHelperAdapter {
        fun canDrag(viewHolder: RecyclerView.ViewHolder): Boolean
        fun onItemMove(viewHolder: RecyclerView.ViewHolder, targetViewHolder: RecyclerView.ViewHolder)
        fun onItemDrop(fromPosition: Int, fromViewHolder: RecyclerView.ViewHolder, toPosition: Int, toViewHolder: RecyclerView.ViewHolder)
    }

    private var fromPosition = RecyclerView.NO_POSITION
    private var lastTarget: RecyclerView.ViewHolder? = null

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // Returning 0 flags means the row can neither be dragged nor swiped.
        if (!adapter.canDrag(viewHolder)) return 0
        // GridLayoutManager is a LinearLayoutManager, so this check tells a grid from a plain
        // list.
        val dragFlags = if (layoutManager is GridLayoutManager) {
            ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        } else {
            ItemTouchHelper.UP or ItemTouchHelper.DOWN
        }
        // Swipe flags are 0: rows are only dragged.
        return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, 0)
    }

    override fun canDropOver(recyclerView: RecyclerView, current: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean =
            adapter.canDrag(target)

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // Kept to be passed to onItemDrop when the drag ends.
        lastTarget = target
        adapter.onItemMove(viewHolder, target)
        // Returning true tells ItemTouchHelper that the adapter has already moved the item.
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
    }

    override fun isLongPressDragEnabled() = longPressDragEnabled

    override fun isItemViewSwipeEnabled() = false

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        if (viewHolder != null && actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            // Records where the drag starts; clearing lastTarget stops a target from an earlier
            // drag leaking in.
            fromPosition = viewHolder.adapterPosition
            lastTarget = null
        }
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        // After the moves, this is the row's final position.
        val toPosition = viewHolder.adapterPosition
        val target = lastTarget
        // A drag that ends where it started moves nothing.
        if (target != null && fromPosition != RecyclerView.NO_POSITION && toPosition != fromPosition) {
            adapter.onItemDrop(fromPosition, viewHolder, toPosition, target)
        }
        // Reset so the next drag starts fresh and a clearView without a drag reports nothing.
        fromPosition = RecyclerView.NO_POSITION
        lastTarget = null
    }
}
