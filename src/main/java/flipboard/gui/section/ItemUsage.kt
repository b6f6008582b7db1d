package flipboard.gui.section

import flipboard.service.Section

/**
 * Time, in milliseconds, spent on an item of [section] outside the section's pages (a video ad, for example).
 */
class ItemUsage(val section: Section, val duration: Long)
