/*
 * Shows a bottom sheet where the user reorders or removes home favorites, with a fixed cover
 * stories row first. Construction inflates the sheet, wires the adapter and drag helper, and
 * starts an asynchronous favorites load that later fills the shared sections list and title. While
 * the user drags, onItemMove only changes the in-memory list; onItemDrop saves the new order, and
 * a confirmed removal deletes the section from the stored favorites. On dismissal a usage event is
 * sent, and when no section was given it reports through the reordered flag whether any change was
 * attempted.
 */
package flipboard.gui.board

import android.support.design.widget.BottomSheetDialog
import android.support.v4.app.DialogFragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import butterknife.bindDimen
import butterknife.bindView

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.FLTextView
import flipboard.gui.dialog.FLAlertDialogFragment
import flipboard.gui.dialog.FLDialogAdapter
import flipboard.gui.dialog.FLProgressDialogFragment
import flipboard.gui.recyclerutil.DraggableItemTouchHelperCallback
import flipboard.io.UserDataCache
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.getConfigSetting
import flipboard.toolbox.ColorFilterUtil
import flipboard.toolbox.Format
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.rx.SubscriberAdapter
import flipboard.toolbox.toObservable
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageHelper
import flipboard.util.bindActivity
import flipboard.util.Load

/**
 * A non-null section changes what is tracked on dismissal; navMethod is only reported when section
 * is null.
 */
class FavoritesReorderPresenter(private val activity: FlipboardActivity,
                                private val section: Section?,
                                private val navMethod: UsageEvent.MethodEventData) {

    private val contentView: View
    private val titleView: TextView
    private val recyclerView: RecyclerView
    /**
     * Adapter positions map straight onto this list: index 0 is the user's cover stories section,
     * followed by the stored favorites in their saved order.
     */
    private val sections = java.util.ArrayList<Section>()
    private val adapter: FavoritesReorderRecyclerViewAdapter
    private val itemTouchHelper: ItemTouchHelper
    /**
     * Set when a remove button is tapped or a drop happens, and read only by the dismiss listener
     * as success 1 or 0.
     */
    private var reordered = false

    init {
        contentView = LayoutInflater.from(activity).inflate(R.layout.favorites_reorder_view, null)
        titleView = contentView.findViewById(R.id.reorder_title) as TextView
        recyclerView = contentView.findViewById(R.id.favorites) as RecyclerView
        adapter = FavoritesReorderRecyclerViewAdapter()
        recyclerView.adapter = adapter
        val manager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = manager
        // Results are delivered on the main thread because updateSections touches views; on error
        // the trace is printed and the list stays empty.
        toObservable(UserDataCache.loadFavorites()).observeOnMain().subscribe(object : SubscriberAdapter<List<Section>>() {
            override fun onNext(t: List<Section>) {
                updateSections(t)
            }

            override fun onError(e: Throwable) {
                e.printStackTrace()
            }
        })
        val callback = DraggableItemTouchHelperCallback(adapter, manager, false)
        itemTouchHelper = ItemTouchHelper(callback)
        // Attaching ties the callback to this RecyclerView, which the handle touch listener relies
        // on when it calls startDrag.
        itemTouchHelper.attachToRecyclerView(recyclerView)
    }

    /**
     * Replaces the whole list, re-inserting cover stories in front so the row shift expected by
     * onItemDrop and canDrag holds after every load.
     */
    private fun updateSections(list: List<Section>) {
        sections.clear()
        sections.add(FlipboardManager.instance.user.coverStoriesSection)
        sections.addAll(list)
        adapter.notifyDataSetChanged()
        // The count uses list.size, not sections.size: with 5 stored favorites there are 6 rows
        // but the title is formatted with 5 and the configured maximum.
        titleView.text = Format.format(activity.getString(R.string.num_magazines_format), list.size, getConfigSetting().MaxFavoritesCount)
    }

    /**
     * Each call builds a new dialog around the same contentView that init inflated.
     */
    fun showDialog() {
        val dialog = BottomSheetDialog(activity)
        dialog.setContentView(contentView)
        // Runs however the sheet closes, so the usage event is sent once per dismissal, not per
        // change.
        dialog.setOnDismissListener {
            if (section != null) {
                UsageHelper.track(UsageEvent.EventCategory.section, UsageEvent.EventAction.edit_home, section)
            } else {
                UsageEvent.create(UsageEvent.EventAction.edit_home, UsageEvent.EventCategory.section).apply {
                    set(UsageEvent.CommonEventData.success, (if (reordered) 1 else 0))
                    set(UsageEvent.CommonEventData.target_id, navMethod)
                    submit()
                }
            }
        }
        dialog.show()
    }

    /**
     * Implements the drag contract: canDrag gates which rows may move, onItemMove reorders locally
     * during a drag, and onItemDrop persists when it ends.
     */
    private inner class FavoritesReorderRecyclerViewAdapter internal constructor() : RecyclerView.Adapter<RecyclerView.ViewHolder>(), DraggableItemTouchHelperCallback.DraggableItemTouchHelperAdapter {
        /**
         * Both dimensions are read from the activity's resources through bindDimen and used to
         * size and space the smart icon.
         */
        private val smartIconPadding: Int by activity.bindDimen(R.dimen.smart_icon_padding)
        private val smartIconSize: Int by activity.bindDimen(R.dimen.smart_icon_size)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return FavoritesReorderViewHolder(parent)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val holder = holder as FavoritesReorderViewHolder
            val section = sections[position]
            // Row 0, the cover stories section, gets neither a drag handle nor a remove button,
            // matching canDrag.
            if (canDrag(holder)) {
                holder.reorderHandleView.visibility = View.VISIBLE
                holder.removeButton.visibility = View.VISIBLE
            } else {
                holder.reorderHandleView.visibility = View.GONE
                holder.removeButton.visibility = View.GONE
            }
            holder.titleTextView.text = section.displayTitle
            // Only boards that are not the root board get the gray smart icon at the end of the
            // title.
            if (section.isBoard && !section.isRootBoard) {
                val icon = ContextCompat.getDrawable(activity, R.drawable.ic_smart_icon)
                icon.colorFilter = ColorFilterUtil.fromColorRes(activity, R.color.gray_dark)
                icon.setBounds(0, 0, smartIconSize, smartIconSize)
                holder.titleTextView.setCompoundDrawables(null, null, icon, null)
                holder.titleTextView.compoundDrawablePadding = smartIconPadding
            }
            // Falls back to the configured default magazine image when the section has no
            // table-of-contents image or its URL is not valid.
            val image = section.tocItem?.availableImage
            if (image != null && image.hasValidUrl()) {
                Load.with(activity).load(image).centerCrop().into(holder.imageView)
            } else {
                Load.with(activity).load(getConfigSetting().DefaultMagazineImageURLString).centerCrop().into(holder.imageView)
            }
            holder.removeButton.setOnClickListener {
                reordered = true
                val fragment = FLAlertDialogFragment()
                fragment.message = activity.getString(R.string.remove_from_home)
                fragment.setPositiveButton(R.string.remove)
                fragment.setNegativeButton(R.string.cancel)
                fragment.listener = (object : FLDialogAdapter() {
                    override fun onPositiveClicked(dialog: DialogFragment) {
                        // The index is looked up at confirm time rather than using the bound
                        // position, since rows may have moved after binding; a negative result
                        // means the section is already gone and nothing happens.
                        val removedPosition = sections.indexOf(section)
                        if (removedPosition >= 0) {
                            sections.removeAt(removedPosition)
                            notifyItemRemoved(removedPosition)
                            // The removal is kept for the user, as a new order is.
                            UserDataCache.removeSections(listOf(section), "home_carousel")
                                    .subscribeOnIo()
                                    .bindActivity(activity)
                                    .subscribe(ObserverAdapter())
                        }
                    }
                })
                fragment.show(activity, "remove_from_home")
            }
            // Touching the handle starts dragging the row
            holder.reorderHandleView.setOnTouchListener { _, event ->
                if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                    // Starting the drag on ACTION_DOWN lets the handle move a row at once, without
                    // a long press.
                    itemTouchHelper.startDrag(holder)
                }
                // Returning false leaves the touch event unconsumed by this listener.
                false
            }
        }

        override fun getItemCount(): Int {
            return sections.size
        }

        /**
         * Positions are shifted by one because cover stories is always the first item
         * and is not part of the stored favorites.
         */
        override fun onItemDrop(fromPosition: Int, fromViewHolder: RecyclerView.ViewHolder, toPosition: Int, toViewHolder: RecyclerView.ViewHolder) {
            // The progress dialog stays up until the save finishes or fails, since doOnTerminate
            // dismisses it in both cases.
            val dialog = FLProgressDialogFragment()
            dialog.setMessage(R.string.reordering)
            dialog.show(activity, "reordering")
            reordered = true
            // Dragging from row 3 to row 1 sends reorder(2, 0), the favorites' own indices without
            // the cover stories row.
            toObservable(UserDataCache.reorder(fromPosition - 1, toPosition - 1))
                    .observeOnMain()
                    .doOnTerminate { dialog.dismiss() }
                    .bindActivity(activity)
                    .subscribe(object : ObserverAdapter<List<Section>>() {
                        // On failure the user sees an alert asking to try again.
                        override fun onError(e: Throwable) {
                            e.printStackTrace()
                            val errorDialog = FLAlertDialogFragment()
                            errorDialog.setTitleResource(R.string.error)
                            errorDialog.setMessageResource(R.string.fail_try_again)
                            errorDialog.show(activity, "error")
                        }
                    })
        }

        /**
         * Pins cover stories at position 0; every other row can be dragged.
         */
        override fun canDrag(viewHolder: RecyclerView.ViewHolder): Boolean {
            return viewHolder.position != 0
        }

        /**
         * Called for each step of a drag, so the list and the on-screen order stay in step;
         * nothing is saved until onItemDrop.
         */
        override fun onItemMove(draggedViewHolder: RecyclerView.ViewHolder, targetViewHolder: RecyclerView.ViewHolder) {
            val fromPosition = draggedViewHolder.position
            val toPosition = targetViewHolder.position
            // Moving from 2 to 4 removes the section at 2 and inserts it at 4, shifting the rows
            // that were at 3 and 4 up by one.
            sections.add(toPosition, sections.removeAt(fromPosition))
            notifyItemMoved(fromPosition, toPosition)
        }

        /**
         * The row is inflated against parent for its layout params but not attached, since
         * RecyclerView attaches it itself.
         */
        private inner class FavoritesReorderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(activity.layoutInflater.inflate(R.layout.magazine_reorder_list_item, parent, false)) {
            val imageView: ImageView by bindView(R.id.reorder_thumbnail)
            val titleTextView: FLTextView by bindView(R.id.reorder_name)
            val removeButton: View by bindView(R.id.reorder_remove)
            val reorderHandleView: ImageView by bindView(R.id.reorder_handle)
        }
    }
}
