/*
 * Fills a two-column grid with the user's own magazines, then followed magazines, then boards,
 * with full-width headers between groups. updateMagazines rebuilds the shared items list, which
 * the inner adapter reads for view types, binding, clicks and drag moves. Both the adapter and the
 * board-removed handler change that list. While the grid is attached, board-removed events from
 * the user's event bus drop the matching board tile and report the new board count. Tile taps go
 * to the selection listener, the options icon opens an action sheet built for the item's kind, and
 * drags reorder locally on each move and send one server move on drop.
 */
package flipboard.gui.section.component

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import butterknife.bindView
import flipboard.app.R
import flipboard.gui.GridSpacingItemDecoration
import flipboard.gui.MagazineTileView
import flipboard.gui.board.addSectionActions
import flipboard.gui.board.addSectionOptions
import flipboard.gui.board.showCustomizationSheet
import flipboard.gui.board.showTocBagBoardOptions
import flipboard.gui.board.showUserMagazineOptions
import flipboard.gui.recyclerutil.DraggableItemTouchHelperCallback
import flipboard.gui.toc.TileView
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.ColorFilterUtil
import flipboard.toolbox.Format
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.rx.SubscriberAdapter
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActionSheet
import flipboard.util.Load
import flipboard.util.activity
import flipboard.util.bindView

/**
 * Serves as the click listener for every tile view the adapter creates, so onClick maps a tapped
 * view back to its item through its adapter position.
 */
class MagazineGridPresenter
/**
 * Setup a magazine grid
 * @param magazineRecyclerView Recycler view to inject magazines and boards in
 * @param draggable If true, drag and drop is enabled for magazines
 * @param optionsEnabled If false, no options are shown for magazines and boards
 */
(magazineRecyclerView: RecyclerView, draggable: Boolean, private val optionsEnabled: Boolean,
 /**
  * onCountChanged will be triggered if boards are removed and give the updated count
  */
 private val onCountChanged: ((Int) -> Unit)? = null) : View.OnClickListener {

    private val recyclerView: RecyclerView = magazineRecyclerView

    // Inner class, so it reads and changes this presenter's items list directly rather than
    // holding its own copy.
    private val adapter: MagazineGridPresenter.MagazineAdapter = MagazineAdapter()
    // Adapter positions index straight into this list: user magazines first, then an optional
    // header and followed magazines, then an optional header and boards.
    private val items: MutableList<MagazineGridItem> = mutableListOf<MagazineGridItem>()

    /**
     * Count of the boards provided
     */
    private var boardCount = 0

    // Stays false until the first updateMagazines call. Until then, canDrag refuses every drag and
    // binding skips the privacy icon and author byline.
    private var loaded = false

    interface OnMagazineSelectedListener {
        fun onMagazineSelected(magazine: MagazineGridItem)
    }

    private val context: Context

    // Plain field for Java callers. While it is null, taps on tiles are ignored.
    @JvmField
    var magazineSelectedListener: OnMagazineSelectedListener? = null

    init {
        this.context = recyclerView.context

        // Two columns in a vertical grid. The span lookup below widens header rows to the full
        // span count.
        val layoutManager = GridLayoutManager(context, 2, GridLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(GridSpacingItemDecoration(recyclerView.context))

        recyclerView.adapter = adapter
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Headers take a whole row, tiles a single column
                return if (adapter.getItemViewType(position) == MagazineGridItem.headerType) layoutManager.spanCount else 1
            }
        }

        // A new board-removed subscription is made each time the grid is attached to a window.
        recyclerView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // Only events whose section carries a toc remote id are matched, and only the
                // first board tile with that remote id is removed.
                FlipboardManager.instance.user.eventBus.events(User.Message.BOARD_REMOVED).bindView(recyclerView).observeOnMain().doOnNext {
                    it.section?.let { section ->
                        section.tocSection?.remoteid?.let { remoteId ->
                            val board = items.filterIsInstance(BoardTileItem::class.java)
                                    .filter { it.board.remoteid == remoteId }.firstOrNull()

                            if (board != null) {
                                items.remove(board)
                                // The whole list is refreshed because the removed item's position
                                // is not tracked here.
                                adapter.notifyDataSetChanged()

                                // Example: with 3 boards, one removal gives 2, and the callback
                                // receives 2. If the count is already 0, it stays at 0.
                                boardCount = (boardCount - 1).coerceAtLeast(0)
                                onCountChanged?.invoke(boardCount)
                            }
                        }
                    }
                }.subscribe()
            }

            override fun onViewDetachedFromWindow(view: View?) {
            }
        })

        // Drag support is attached only when requested. Even then, canDrag limits drags to the
        // user's own magazine tiles.
        if (draggable) {
            val dragCallback = DraggableItemTouchHelperCallback(adapter, layoutManager, true)
            ItemTouchHelper(dragCallback).attachToRecyclerView(recyclerView)
        }
    }

    // Rebuilds the list from scratch and treats a null list as empty. A header is added only when
    // some item comes before its group. Example: 2 own magazines, no followed ones and 3 boards
    // give [mag, mag, header, board, board, board].
    fun updateMagazines(userMagazines: List<Magazine>?, followingMagazines: List<Magazine>?, boards: List<TocSection>?) {
        loaded = true
        items.clear()

        if (userMagazines != null) {
            for (magazine in userMagazines) {
                items.add(MagazineTileItem(magazine))
            }
        }

        if (followingMagazines != null && !followingMagazines.isEmpty()) {
            if (items.size > 0) {
                items.add(HeaderItem(FlipboardManager.instance.resources.getString(R.string.contributor_magazines_title)))
            }

            for (magazine in followingMagazines) {
                items.add(MagazineTileItem(magazine))
            }
        }

        if (boards != null && !boards.isEmpty()) {
            // boardCount is set only here, so a null or empty boards list keeps the previous
            // count.
            boardCount = boards.size

            if (items.size > 0) {
                items.add(HeaderItem(FlipboardManager.instance.resources.getString(R.string.smart_magazines_title)))
            }

            for (board in boards) {
                items.add(BoardTileItem(board))
            }
        }

        adapter.notifyDataSetChanged()
    }

    // Searches magazine and board tiles in list order and scrolls to the first one whose remote id
    // matches. It does nothing when no tile matches.
    fun scrollToRemoteId(remoteId: String) {
        val lastIndex = items.size - 1

        if (lastIndex < 0) {
            return
        }

        for (i in 0..lastIndex) {
            val item = items[i]

            if (item is MagazineTileItem && item.magazine.remoteid == remoteId) {
                recyclerView.scrollToPosition(i)
                return
            } else if (item is BoardTileItem && item.board.remoteid == remoteId) {
                recyclerView.scrollToPosition(i)
                return
            }
        }
    }

    // Only tile views get this listener. Magazine tiles and board tiles are both passed to the
    // listener as their grid item.
    override fun onClick(view: View) {
        magazineSelectedListener?.let { listener ->
            val position = recyclerView.getChildAdapterPosition(view)
            val viewType = adapter.getItemViewType(position)

            if (viewType == MagazineGridItem.tileType) {
                listener.onMagazineSelected(items[position])
            } else if (viewType == MagazineGridItem.boardType) {
                listener.onMagazineSelected(items[position])
            }
        }
    }

    inner class MagazineAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), DraggableItemTouchHelperCallback.DraggableItemTouchHelperAdapter {

        /**
         * The type comes from the item's runtime class. Any item that is not a header or a board
         * counts as a magazine tile.
         */
        override fun getItemViewType(position: Int): Int {
            return when (items[position]) {
                is HeaderItem -> MagazineGridItem.headerType
                is BoardTileItem -> MagazineGridItem.boardType
                else -> MagazineGridItem.tileType
            }
        }

        /**
         * Magazine and board tiles share one MagazineTileView holder, and only those tile views
         * are given the click listener.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when(viewType) {
                MagazineGridItem.headerType -> {
                    HeaderViewHolder(LayoutInflater.from(parent.context)
                            .inflate(R.layout.item_magazine_grid_header, parent, false))
                }
                else -> {
                    MagazineTileViewHolder(MagazineTileView(parent.context).apply {
                        setOnClickListener(this@MagazineGridPresenter)
                    })
                }
            }

        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when(holder) {
                is MagazineTileViewHolder -> {
                    val gridItem = items[position]
                    // The placeholder colour cycles with the position. Example: with 4 colours,
                    // position 5 uses colour index 1.
                    val backgroundDrawable = TileView.placeholderColors[position % TileView.placeholderColors.size]

                    with(holder.tileView) {
                        if (gridItem is MagazineTileItem) {
                            val magazine = gridItem.magazine
                            // Holders are recycled, so the old image is cleared before the new
                            // load.
                            backgroundImageView.clear()
                            Load.with(context)
                                    .placeholder(backgroundDrawable)
                                    .load(magazine.image)
                                    .into(backgroundImageView)

                            // Reset first, so a recycled holder does not keep the icons or
                            // subtitle of an item it showed before.
                            privateIconView.visibility = View.GONE
                            typeIconView.visibility = View.GONE
                            subtitleTextView.text = ""

                            titleTextView.text = magazine.title

                            if (loaded) {
                                privateIconView.visibility = if (magazine.isMagazineVisible) View.GONE else View.VISIBLE

                                // A magazine whose author id differs from the current user's uid
                                // gets the add-friend icon and a byline. The byline is null when
                                // the author has no display name.
                                if (magazine.author?.userid != FlipboardManager.instance.user.uid) {
                                    typeIconView.setImageResource(R.drawable.ic_vector_add_friend)
                                    typeIconView.visibility = View.VISIBLE
                                    subtitleTextView.text = magazine.author?.authorDisplayName?.let {
                                        Format.format(resources.getString(R.string.section_author_byline), magazine.author.authorDisplayName)
                                    }
                                }
                            }

                            optionsIconView.visibility = if (optionsEnabled) View.VISIBLE else View.GONE
                        } else if (gridItem is BoardTileItem) {
                            val board = gridItem.board
                            backgroundImageView.clear()
                            // The board's image comes from the user's matching section, if there
                            // is one. Otherwise no image is loaded over the placeholder.
                            val section = FlipboardManager.instance.user.findSection(board.remoteid)
                            val topic = section?.let { it.tocItem }
                            val image = if (topic != null) topic.availableImage else null

                            Load.with(context)
                                    .placeholder(backgroundDrawable)
                                    .load(image)
                                    .into(backgroundImageView)

                            subtitleTextView.text = ""
                            titleTextView.text = board.title

                            // The private icon is always shown on board tiles.
                            privateIconView.visibility = View.VISIBLE

                            // The board icon is shown only for boards that have a root topic.
                            typeIconView.visibility = if (board.rootTopic != null) View.VISIBLE else View.GONE
                            typeIconView.setImageResource(R.drawable.ic_board)

                            optionsIconView.visibility = if (optionsEnabled) View.VISIBLE else View.GONE
                        }
                    }

                    // The position is read when the menu opens, as a drag may have moved the tile
                    // since it was bound.
                    holder.actionMenu.setOnClickListener {
                        val position = holder.adapterPosition
                        val context = holder.itemView.context
                        val actionSheet = ActionSheet.create(context)
                        val menuItem = items[position]

                        when (menuItem) {
                            is MagazineTileItem -> {
                                val magazine = menuItem.magazine

                                // This entry is offered only for a draggable tile that is not
                                // already first. It moves the item to position 0 locally, then
                                // sends a move with a null target.
                                if (canDrag(holder) && position != 0) {
                                    actionSheet.addActionFromResources(titleRes = R.string.move_to_primary_magazine_title, onActionClickListener = {
                                        items.add(0, items.removeAt(position))
                                        adapter.notifyItemMoved(position, 0)
                                        FlapClient.client.moveMagazine(magazine.magazineTarget, null)
                                                .subscribeOnIo()
                                                .subscribe(SubscriberAdapter())
                                    })
                                }

                                // The section is resolved before the sheet is built, so the remove
                                // entry and the section options both act on the same section.
                                val magazineItemSection = FlipboardManager.instance.user.getOrCreateSection(magazine.remoteid, magazine.feedType, magazine.title, magazine.service, magazine.imageURL)

                                // The remove entry appears only for the user's own magazines.
                                if (!isOtherUsersMagazine(magazine)) {
                                    val removeMagazinesTitle = Format.format(this@MagazineGridPresenter.context.getString(R.string.section_option_remove_magazine), magazine.title)

                                    actionSheet.addAction(title = removeMagazinesTitle, onActionClickListener = {
                                        showUserMagazineOptions(holder.itemView.activity, magazineItemSection, magazine, UsageEvent.MethodEventData.overflow_menu, "profile")
                                    })
                                }

                                actionSheet.addSectionOptions(holder.itemView.activity, magazineItemSection, UsageEvent.MethodEventData.overflow_menu, "profile", false)
                            }
                            is BoardTileItem -> {
                                val board = menuItem.board

                                // A board without a boardId gets no entries here, yet the sheet is
                                // still shown below.
                                if (board.boardId != null) {
                                    var boardSection = FlipboardManager.instance.user.findSection(board.remoteid)

                                    // When the user has no section for this board, a new one is
                                    // built from the board and given the board feed type.
                                    if (boardSection == null) {
                                        boardSection = Section(board)
                                        boardSection.tocSection.feedType = Section.boardFeedType
                                    }

                                    // A board without a root topic gets a remove entry. A board
                                    // with a root topic gets a customise entry with a tinted
                                    // settings icon instead.
                                    if (board.rootTopic == null) {
                                        val unfollowBoard = Format.format(this@MagazineGridPresenter.context.getString(R.string.section_option_remove_magazine), board.title)
                                        actionSheet.addAction(unfollowBoard, onActionClickListener = {
                                            showTocBagBoardOptions(holder.itemView.activity, boardSection, UsageEvent.MethodEventData.overflow_menu, "profile")
                                        })
                                    } else {
                                        val customizeTopicIcon = ContextCompat.getDrawable(holder.itemView.activity, R.drawable.ic_vector_settings)
                                        customizeTopicIcon.colorFilter = ColorFilterUtil.fromColorRes(holder.itemView.activity, R.color.v3_feed_item_primary)
                                        val size = holder.itemView.activity.resources.getDimensionPixelSize(R.dimen.topic_unfollow_icon_size)
                                        // Bounds must be set before a drawable is drawn. Here they
                                        // make the icon a square of the topic icon dimension.
                                        customizeTopicIcon.setBounds(0, 0, size, size)

                                        actionSheet.addActionFromResources(R.string.board_customize_topic_title, iconTintRes = R.color.v3_feed_item_primary, endIcon = customizeTopicIcon, onActionClickListener = {
                                            showCustomizationSheet(holder.itemView.activity, boardSection, UsageEvent.MethodEventData.overflow_menu, "profile")
                                        })
                                    }

                                    actionSheet.addSectionActions(holder.itemView.activity, boardSection, UsageEvent.MethodEventData.overflow_menu, "profile")
                                }
                            }
                        }
                        actionSheet.show()
                    }
                }
                is HeaderViewHolder -> {
                    // The cast holds because a HeaderViewHolder is only created for the header
                    // type, which only HeaderItem produces.
                    val headerItem = items[position] as HeaderItem
                    holder.headerTextView.text = headerItem.title
                }
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * The header text view is looked up by id through a lazy binding.
         */
        inner class HeaderViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
            val headerTextView: TextView by bindView(R.id.header_text_view)
        }

        inner class MagazineTileViewHolder(magazineTileView: MagazineTileView): RecyclerView.ViewHolder(magazineTileView) {
            val tileView = magazineTileView
            /**
             * This is the options icon inside the tile, which opens the action sheet.
             */
            val actionMenu: ImageView by bindView(R.id.options_icon)
        }

        /**
         * onItemMove keeps items in step with the drag, so the dragged holder's current position
         * gives its final slot. The magazine just before that slot is the anchor. Example: a drop
         * at 2 moves after items[1], and a drop at 0 sends a null anchor.
         */
        override fun onItemDrop(fromPosition: Int, fromViewHolder: RecyclerView.ViewHolder, toPosition: Int, toViewHolder: RecyclerView.ViewHolder) {
            val magazineTarget = (items[fromViewHolder.adapterPosition] as MagazineTileItem).magazine.magazineTarget
            val toMagazineTarget = if (toPosition == 0) null else (items[toPosition - 1] as MagazineTileItem).magazine.magazineTarget

            FlapClient.client.moveMagazine(magazineTarget, toMagazineTarget)
                    .subscribeOnIo()
                    .subscribe(SubscriberAdapter())
        }

        override fun onItemMove(viewHolder: RecyclerView.ViewHolder, targetViewHolder: RecyclerView.ViewHolder) {
            val fromPosition = viewHolder.adapterPosition
            val toPosition = targetViewHolder.adapterPosition

            // Example: moving from 3 to 1 turns [a, b, c, d] into [a, d, b, c], because d is
            // removed first and then inserted at 1.
            items.add(toPosition, items.removeAt(fromPosition))
            notifyItemMoved(fromPosition, toPosition)
        }

        /**
         * Only magazine tiles can be dragged, only after loading, and only when the current user
         * is the author.
         */
        override fun canDrag(dragged: RecyclerView.ViewHolder): Boolean {
            if (loaded && dragged.itemViewType == MagazineGridItem.tileType) {
                return !isOtherUsersMagazine((items[dragged.adapterPosition] as MagazineTileItem).magazine)
            }

            return false
        }

    }

    // These shared constants are used by getItemViewType, the span lookup, onClick and canDrag.
    interface MagazineGridItem {
        companion object {
            val headerType: Int = 0
            val tileType: Int = 1
            val boardType: Int = 2
        }
    }

    class HeaderItem(val title: String): MagazineGridItem {
        private val viewType: Int = MagazineGridItem.headerType
    }

    class MagazineTileItem(@JvmField val magazine: Magazine): MagazineGridItem {
        private val viewType: Int = MagazineGridItem.tileType
    }

    class BoardTileItem(val board: TocSection): MagazineGridItem {
        private val viewType: Int = MagazineGridItem.boardType
    }

    companion object {
        @JvmStatic
        fun isOtherUsersMagazine(magazine: Magazine): Boolean {
            return FlipboardManager.instance.user.uid != magazine.author.userid
        }
    }
}
