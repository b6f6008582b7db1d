package flipboard.activities

import android.os.Bundle
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.model.ConfigFirstLaunch
import flipboard.model.FirstRunSection
import flipboard.notifications.BuildFlipboardNotification
import flipboard.receivers.FirstLaunchReminderReceiver
import flipboard.service.FlipboardManager
import flipboard.toolbox.observeOnMain
import flipboard.util.FirstLaunchHelper
import flipboard.util.OnboardingTracker
import flipboard.util.TOCBuilder

/**
 * The first-launch cover screen on phones: the topics that the first-launch config offers, a
 * button that goes on with the picked ones and a "skip" link that goes on without picking. Going
 * on builds the first table of contents, which then opens the app. While the user has not gone
 * through, the first-launch reminder is scheduled.
 */
open class FirstLaunchCoverActivity : FlipboardActivity() {
    /**
     * Lazy, so it is looked up only after setContentView.
     */
    private val topics: LinearLayout by lazy { findViewById<LinearLayout>(R.id.first_launch_topics) }

    override fun getPageName(): String? = "firstlaunch"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.first_launch_cover)
        if (intent.getBooleanExtra(BuildFlipboardNotification.EXTRA_FROM_REMINDER, false)) {
            FirstLaunchReminderReceiver.reportReminderClick()
        }
        // Scheduled on every create; onDestroy cancels it only once the first launch is over.
        FirstLaunchReminderReceiver.scheduleFirstLaunchReminder(this)
        findViewById<TextView>(R.id.first_launch_continue).setOnClickListener {
            // Each box's tag holds the FirstRunSection that showTopics set.
            goOn((0 until topics.childCount).map { topics.getChildAt(it) as CheckBox }.filter { it.isChecked }.map { it.tag as FirstRunSection })
        }
        FirstLaunchHelper.linkifyText(findViewById(R.id.first_launch_skip)) { goOn(emptyList()) }
        // The config may still be on its way from the server.
        FlipboardManager.instance.getRemoteWatchedFile("firstLaunch.json").observeUpdates().observeOnMain()
                .compose(lifecycleProvider.bindToLifecycle()).subscribe { showTopics() }
        // Also shown at once from whatever config is already loaded.
        showTopics()
        FirstLaunchHelper.showStartupDialogs(this)
    }

    override fun onDestroy() {
        if (!FlipboardManager.instance.isFirstLaunch()) {
            FirstLaunchReminderReceiver.cancelFirstLaunchReminder(this)
        }
        super.onDestroy()
    }

    /** The topics the screen offers: the topic picker's. */
    open fun offeredTopics(config: ConfigFirstLaunch): List<FirstRunSection>? = config.TopicPickerDefaultSections

    private fun showTopics() {
        // With no config or no offered list, the boxes stay as they are.
        val offered = FlipboardManager.loadFirstLaunchConfig()?.let { offeredTopics(it) } ?: return
        // The config updates again (going online fetches it), and the user's picks stay.
        val picked = (0 until topics.childCount).map { topics.getChildAt(it) as CheckBox }.filter { it.isChecked }.map { (it.tag as FirstRunSection).remoteid }
        topics.removeAllViews()
        for (section in offered) {
            topics.addView(CheckBox(this).apply {
                text = section.title
                tag = section
                isChecked = section.remoteid in picked
            })
        }
    }

    /** With no topic picked, the user starts with the topic picker's defaults. */
    open fun goOn(picked: List<FirstRunSection>) {
        if (picked.isEmpty()) FirstLaunchHelper.addTopicPickerSections()
        buildToc(picked)
    }

    /** The picked topics lead the first sections; the new user's onboarding goes on in the app. */
    protected fun buildToc(picked: List<FirstRunSection>) {
        // Added before the build starts, so the build sees them.
        FlipboardManager.firstRunSections.addAll(picked)
        OnboardingTracker.onboardingState = 2
        TOCBuilder.startTocBuild(this)
    }
}
