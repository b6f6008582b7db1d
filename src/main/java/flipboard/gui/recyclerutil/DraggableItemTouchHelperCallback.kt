package flipboard.gui.recyclerutil

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper

/**
 * Lets rows of a list be dragged up and down: each step over another draggable row moves the
 * dragged row there ([DraggableItemTouchHelperAdapter.onItemMove]), and letting go reports the
 * whole move once ([DraggableItemTouchHelperAdapter.onItemDrop]). [swipeEnabled] also lets a row be
 * swiped sideways.
 */
class DraggableItemTouchHelperCallback(private val adapter: DraggableItemTouchHelperAdapter,
                                       private val layoutManager: LinearLayoutManager,
                                       private val swipeEnabled: Boolean) : ItemTouchHelper.Callback() {
    interface DraggableItemTouchHelperAdapter {
        fun canDrag(viewHolder: RecyclerView.ViewHolder): Boolean

        fun onItemMove(draggedViewHolder: RecyclerView.ViewHolder, targetViewHolder: RecyclerView.ViewHolder)

        fun onItemDrop(fromPosition: Int, fromViewHolder: RecyclerView.ViewHolder, toPosition: Int, toViewHolder: RecyclerView.ViewHolder)
    }

    private var dragFrom = RecyclerView.NO_POSITION
    private var lastTarget: RecyclerView.ViewHolder? = null

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        if (!adapter.canDrag(viewHolder)) return 0
        val dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN
        val swipeFlags = if (swipeEnabled) ItemTouchHelper.START or ItemTouchHelper.END else 0
        return makeMovementFlags(dragFlags, swipeFlags)
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        if (!adapter.canDrag(target)) return false
        if (dragFrom == RecyclerView.NO_POSITION) dragFrom = viewHolder.adapterPosition
        adapter.onItemMove(viewHolder, target)
        lastTarget = target
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        val target = lastTarget
        val to = viewHolder.adapterPosition
        if (dragFrom != RecyclerView.NO_POSITION && target != null && dragFrom != to) {
            adapter.onItemDrop(dragFrom, viewHolder, to, target)
        }
        dragFrom = RecyclerView.NO_POSITION
        lastTarget = null
    }
}
