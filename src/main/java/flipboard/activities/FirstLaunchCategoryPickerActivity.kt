package flipboard.activities

import android.os.Bundle
import flipboard.model.ConfigFirstLaunch
import flipboard.model.FirstRunSection
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FirstLaunchHelper

/**
 * The first-launch category picker, where tablets start: the config's default sections to pick
 * from, with the category selector's usage events.
 */
class FirstLaunchCategoryPickerActivity : FirstLaunchCoverActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FirstLaunchHelper.createCategoryEvent(UsageEvent.EventAction.enter).submit()
    }

    /**
     * Offers the config's DefaultSections instead of the topic picker's.
     */
    override fun offeredTopics(config: ConfigFirstLaunch): List<FirstRunSection>? = config.DefaultSections

    /**
     * Replaces the cover's goOn: with nothing picked, no topic picker sections are added. The exit
     * event counts the picks, which may be 0.
     */
    override fun goOn(picked: List<FirstRunSection>) {
        FirstLaunchHelper.createCategoryEvent(UsageEvent.EventAction.exit).set(UsageEvent.CommonEventData.number_items, picked.size).submit()
        buildToc(picked)
    }
}
