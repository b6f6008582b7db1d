/*
 * Builds a selectable list of the user's sections as sources for a bag board. On construction,
 * sections are filtered (cover stories and any that shouldHide rejects are dropped) and mapped to
 * Source entries, then shown in a RecyclerView. Tapping a row flips that source's selected flag,
 * updates its check mark and passes every currently selected source to sourcesUpdated. Tapping the
 * header hands the presenter itself to showSearch.
 */
package flipboard.bag_board

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import butterknife.bindView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.model.Image
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.getConfigSetting
import flipboard.toolbox.setTextOrGone
import flipboard.util.Load
import flipboard.util.activity

class BagBoardSourcesPresenter(private val activity: FlipboardActivity,
                               private val sourcesUpdated: (List<Source>) -> Unit,
                               private val shouldHide: (Section) -> Boolean,
                               private val showSearch: (BagBoardSourcesPresenter) -> Unit) {

	/**
	 * Secondary constructor whose filter hides no section.
	 */
	constructor(
			activity: FlipboardActivity,
			sourcesUpdated: (List<Source>) -> Unit,
			showSearch: (BagBoardSourcesPresenter) -> Unit
	) : this(activity, sourcesUpdated, { false }, showSearch)

	val view = View.inflate(activity, R.layout.bag_board_sources, null)
	val sources: List<Source>
	val adapter: SourcesAdapter

	inner class SourceHolder(val activity: FlipboardActivity, parent: ViewGroup)
		: RecyclerView.ViewHolder(activity.layoutInflater.inflate(R.layout.bag_board_source_list_item, parent, false)) {
		val imageView by bindView<FLMediaView>(R.id.source_list_item_image)
		val titleView by bindView<FLTextView>(R.id.source_list_item_title)
		val subtitleView by bindView<FLTextView>(R.id.source_list_item_subtitle)
		val checkMarkView by bindView<View>(R.id.source_list_item_checkmark_holder)

		/**
		 * Reassigned on each bind, so a recycled holder's click toggles the source it currently
		 * shows.
		 */
		var source: Source? = null

		init {
			// Toggle the selection and report all selected sources
			itemView.setOnClickListener {
				// Copied to a local so the null check smart-casts the mutable property.
				val source = source
				if (source != null) {
					source.selected = !source.selected
					checkMarkView.visibility = if (source.selected) View.VISIBLE else View.INVISIBLE
					// Reports the whole selected subset, not just the toggled item; with three
					// sources of which two are selected, the callback gets those two.
					sourcesUpdated(sources.filter { it.selected })
				}
			}
		}
	}

	inner class SourcesAdapter(private val activity: FlipboardActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int)
				= SourceHolder(activity, parent)

		override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
			// Safe to cast because onCreateViewHolder only creates SourceHolder instances.
			holder as SourceHolder
			val source = sources[position]
			holder.source = source

			val request = Load.with(holder.activity).load(source.image)
			// A source with no image falls back to the configured default magazine image, with a
			// placeholder drawable.
			val imageRequest = if (source.image != null) {
				request.load(source.image)
			} else {
				request
						.load(getConfigSetting().DefaultMagazineImageURLString)
						.placeholder(R.drawable.ic_magazine_topic_placeholder_320)
			}

			if (source.isItem) {
				imageRequest.skipFade()
			}
			imageRequest.into(holder.imageView)

			holder.titleView.text = source.title
			holder.subtitleView.setTextOrGone(source.subtitle)
			// Set for both states because holders are reused across positions.
			holder.checkMarkView.visibility = if (source.selected) View.VISIBLE else View.INVISIBLE
		}

		override fun getItemCount() = sources.size
	}

	/**
	 * Runs after the property initializers above, so view is already inflated before the lookups
	 * below.
	 */
	init {
		sources = FlipboardManager.instance.user.sections.filter {
			!it.isCoverStories && !(shouldHide(it))
		}.map {
			// Tries the TOC item's image, then the topic image, then wraps the section's image
			// URL, otherwise null.
			val image = it.tocItem?.availableImage ?: it.meta2.topicImage
					?: it.tocSection.getImageUrl()?.let { link -> Image(link) }

			Source(
					id = it.tocSection.remoteid,
					title = it.displayTitle ?: "Unknown",
					subtitle = it.authorName,
					image = image,
					isItem = !it.isMagazine
			)
		}

		val recycler = view.findViewById(R.id.source_list_view) as RecyclerView
		adapter = SourcesAdapter(activity)
		recycler.adapter = adapter
		recycler.layoutManager = LinearLayoutManager(recycler.activity)

		val header = view.findViewById(R.id.source_list_header) as View
		header.setOnClickListener {
			showSearch(this)
		}

	}
}
