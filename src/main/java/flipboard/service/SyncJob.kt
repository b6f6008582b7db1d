package flipboard.service

import android.content.Context
import flipboard.util.Load

/**
 * Downloads [sections] for reading offline: fetches each one's items anew, then keeps their images.
 */
class SyncJob(private val context: Context, private val sections: List<Section>) {
    fun start() {
        for (section in sections) {
            // Subscribed before the refresh starts so this refresh's FETCH_ENDED is not missed;
            // first() limits it to that one end.
            section.itemEventBus.observe(Section.SectionItemMessage.FETCH_ENDED).first().subscribe {
                section.items.forEach { item -> item.imageUrl?.let { Load.with(context).load(it).preload() } }
            }
            // The true argument is passed on every call, so each section is fetched anew before
            // its images load.
            Section.refresh(section, true)
        }
    }
}
