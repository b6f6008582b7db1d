/*
 * Keeps a set of host names loaded from a remote watched file and says whether a request's host,
 * or any parent domain of it, is in that set. watchFile subscribes to that file, so each version
 * it emits is parsed and swapped in whole. createBlockedResponse counts each empty reply until
 * reportBlockedCount submits the tally.
 */
package flipboard.io

import android.webkit.WebResourceResponse
import flipboard.abtest.ExperimentFlags
import flipboard.model.ConfigSetting
import flipboard.service.FlipboardManager
import flipboard.service.RemoteWatchedFile
import flipboard.service.getConfigSetting
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.usage.UsageEvent
import java.io.ByteArrayInputStream
import java.util.concurrent.atomic.AtomicInteger
import rx.Subscription

object AdBlockHelper {
    private val blockedCount = AtomicInteger()
    private var adBlockSubscription: Subscription? = null
    /**
     * The set is replaced as a whole rather than changed, so readers on other threads see either
     * the old set or the new one.
     */
    @Volatile
    private var blockedHostSet = emptySet<String>()

    private fun setBlockedHosts(hosts: Set<String>) {
        blockedHostSet = hosts
    }

    private fun blockedHosts(): Set<String> = blockedHostSet

    private fun isBlockingEnabled(): Boolean =
            getConfigSetting().BlockAdsInWebViews && ExperimentFlags.adBlockingEnabled

    @Synchronized
    fun watchFile(config: ConfigSetting) {
        // Drops any earlier subscription so repeated calls do not stack observers; if the URL is
        // null or blocking is off, the old list stays but nothing updates it.
        adBlockSubscription?.unsubscribe()
        val url = config.AdBlockListUrl
        if (url != null && isBlockingEnabled()) {
            val file = FlipboardManager.instance.getRemoteWatchedFile(url)
            adBlockSubscription = file
                .observe()
                .doOnNext { watchedFile ->
                    loadBlockedHosts(watchedFile.readBytes())
                }
                .doOnError { it.printStackTrace() }
                .subscribe(ObserverAdapter<RemoteWatchedFile>())
            // Starts a fetch whose result arrives through the subscription above.
            file.refresh()
        }
    }

    fun loadBlockedHosts(bytes: ByteArray) {
        // Each line becomes one entry, and duplicate lines collapse.
        val lines = String(bytes).lineSequence().toSet()
        if (NetworkManager.log.enabled) NetworkManager.log.info("Done adding host names, got %d of them", lines.size)
        setBlockedHosts(lines)
    }

    @JvmStatic
    fun shouldBlock(hostName: String): Boolean {
        if (!isBlockingEnabled() || blockedHosts().isEmpty())
            return false

        if (NetworkManager.log.enabled) NetworkManager.log.info("Processing %s", hostName)
        // Checks the host name and each of its parent domains against the block list
        return generateSequence(hostName) { name ->
            val next = name.substringAfter('.')
            // For "a.b.com" this yields "a.b.com", then "b.com", then "com"; substringAfter
            // returns "com" unchanged when no dot remains, which ends the sequence.
            if (next == name) null else next
        }.firstOrNull { blockedHosts().contains(it) }?.also {
            if (NetworkManager.log.enabled) NetworkManager.log.info("Blocked %s based on its component %s", hostName, it)
        } != null
    }

    @JvmStatic
    fun createBlockedResponse() = WebResourceResponse(mimeType, encoding, ByteArrayInputStream(emptyBody)).also {
        blockedCount.incrementAndGet()
    }

    fun reportBlockedCount() {
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.ads_blocked, UsageEvent.EventCategory.general)
        // getAndSet(0) reads and clears the count in one step, so blocks counted meanwhile go into
        // the next report.
        usageEvent.set(UsageEvent.CommonEventData.flip_count, blockedCount.getAndSet(0))
        usageEvent.submit()
    }

    private val emptyBody = "".toByteArray()
    private const val mimeType = "text/plain"
    private const val encoding = "utf-8"
}
