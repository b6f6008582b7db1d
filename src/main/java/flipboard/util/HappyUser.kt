/*
 * Keeps usage counters in the settings preferences and checks them against config thresholds to
 * decide whether the user counts as happy. The counters are the last crash time, events and detail
 * views since that crash, and recent launch timestamps. Events from triggerEvaluation pass through
 * a serialized subject and are batched on the IO scheduler before the stored count is raised.
 * recordCrash clears the since-crash counters, so isHappyUser measures only activity after the
 * latest crash. A separate synchronized flag lets one caller mark a rating as pending and another
 * consume it once.
 */
package flipboard.util

import android.annotation.SuppressLint
import android.text.format.DateUtils
import flipboard.service.FlipboardManager
import flipboard.service.getConfigSetting
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.rx.DebouncedBuffer
import java.util.HashSet
import java.util.concurrent.TimeUnit
import rx.functions.Action1
import rx.subjects.PublishSubject

object HappyUser {
    @JvmField val detailViewsKey = "happy_user_key_detail_views_since_last_crash"
    private val lastCrashKey = "happy_user_key_last_crash"
    private val flipsSinceCrashKey = "happy_user_key_flips_since_last_crash"
    private val appLaunchesKey = "active_user_key_app_launches"

    @JvmField val rateStateKey = "rate_state"

    @JvmField val rateYes = "yes"
    @JvmField val rateNo = "no"
    @JvmField val rateLater = "later"
    @JvmField val rateLaunchKey = "rate_launch"
    @JvmField val rateTimeKey = "rate_time"

    /**
     * toSerialized lets triggerEvaluation be called from any thread without breaking the subject's
     * one-at-a-time emission contract.
     */
    private val eventSubject = PublishSubject.create<Any>().toSerialized()
    /**
     * Every event is this same object; only the number of events matters.
     */
    private val eventSignal = java.lang.Object()

    init {
        // DebouncedBuffer collects events into lists, and each list raises the stored count by its
        // size in one write; a list of five events takes 10 to 15.
        eventSubject.asObservable().subscribeOnIo().compose(DebouncedBuffer.Transformer(TimeUnit.SECONDS)).subscribe(Action1<List<*>> {
            val settings = FlipboardManager.instance.settingsPreferences
            settings.edit().putInt(flipsSinceCrashKey, settings.getInt(flipsSinceCrashKey, 0) + it.size).apply()
        })
    }

    @JvmStatic
    @SuppressLint("CommitPrefEdits")
    fun recordCrash() {
        val settings = FlipboardManager.instance.settingsPreferences
        // commit() writes synchronously, unlike the apply() calls elsewhere, so the values are
        // persisted before this method returns.
        settings.edit().putLong(lastCrashKey, System.currentTimeMillis()).remove(flipsSinceCrashKey).remove(detailViewsKey).commit()
    }

    @JvmStatic
    fun triggerEvaluation() {
        eventSubject.onNext(eventSignal)
    }

    @JvmStatic
    fun incrementDetailViews() {
        val settings = FlipboardManager.instance.settingsPreferences
        settings.edit().putInt(detailViewsKey, settings.getInt(detailViewsKey, 0) + 1).apply()
    }

    @JvmStatic
    fun recordAppLaunch() {
        val settings = FlipboardManager.instance.settingsPreferences
        val launches = settings.getStringSet(appLaunchesKey, HashSet())
        val config = getConfigSetting()

        // Keeps only launches within the last ActiveUserMinimumAppUsesPeriod days. With a period
        // of 7 (604,800,000 ms), a launch 8 days old (691,200,000 ms) is dropped.
        val filteredLaunches = launches.map { it.toLong() }.filter { (System.currentTimeMillis() - it) < config.ActiveUserMinimumAppUsesPeriod * 24 * 60 * 60 * 1000L }
        val newLaunches = filteredLaunches.map { it.toString() }.toMutableSet()
        newLaunches.add(System.currentTimeMillis().toString())

        settings.edit().putStringSet(appLaunchesKey, newLaunches).apply()
    }

    @JvmStatic
    fun isHappyUser(): Boolean {
        val settings = FlipboardManager.instance.settingsPreferences
        val config = getConfigSetting()

        // A missing crash time is treated as now and saved, so a fresh install must wait the full
        // minimum number of days before it can qualify.
        var lastCrash = settings.getLong(lastCrashKey, 0)
        if (lastCrash == 0L) {
            lastCrash = System.currentTimeMillis()
            FlipboardManager.instance.settingsPreferences.edit().putLong(lastCrashKey, lastCrash).apply()
        }

        // With HappyUserMinimumDaysSinceLastCrash at 3, a crash 2 days ago makes this return
        // false.
        if (System.currentTimeMillis() - lastCrash < config.HappyUserMinimumDaysSinceLastCrash * DateUtils.DAY_IN_MILLIS) {
            return false // App crashed too recently
        }

        if (settings.getInt(flipsSinceCrashKey, 0) < config.HappyUserMinimumFlipsSinceLastCrash) {
            return false // User has not flipped enough
        }

        if (settings.getInt(detailViewsKey, 0) < config.HappyUserMinimumDetailViewsSinceLastCrash) {
            return false // User has not opened enough detail views
        }

        if (config.HappyUserHasOwnLocale && FlipboardUtil.hasOwnLocale() == false) {
            return false // User does not use their own locale
        }

        // The "flipboard" service itself is excluded from the count.
        if (FlipboardManager.instance.activeConfigServices.filter { it.id != "flipboard" }.size < config.HappyUserMinimumConnectedServices) {
            return false // User has not setup enough services yet
        }

        // Counts the stored launches as last pruned by recordAppLaunch; they are not filtered by
        // age again here.
        if (settings.getStringSet(appLaunchesKey, setOf()).size < config.ActiveUserMinimumAppUsesLastPeriod) {
            return false // User has not opened Flipboard enough times recently
        }

        if (FlipboardManager.instance.user.getMagazines().size < config.ActiveUserMinimumMagazineCount) {
            return false // User does not have enough magazines
        } else {
            // When an account is required, only a "flipboard" account satisfies it; otherwise
            // passing the magazine check is enough.
            return !config.ActiveUserHasAccount || FlipboardManager.instance.user.getAccount("flipboard") != null
        }
    }

    /**
     * Read and written only under the object's monitor in the two methods below.
     */
    private var ratingPending = false;

    @JvmStatic
    fun markRatingPending() {
        synchronized(this) {
            ratingPending = true
        }
    }

    /**
     * Reads and clears the flag in one synchronized step, so only the first caller after
     * markRatingPending sees true.
     */
    @JvmStatic
    fun consumeRatingPending(): Boolean {
        synchronized(this) {
            val ratingPending = ratingPending
            this.ratingPending = false
            return ratingPending
        }
    }

}
