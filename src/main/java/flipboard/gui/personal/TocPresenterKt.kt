/*
 * Provides a shared log tagged toc, enabled by the default setting.
 */
@file:JvmName("TocPresenterKt")

package flipboard.gui.personal

import flipboard.util.Log

private val log = Log.getLog(Log.defaultEnabled, "toc")

val tocLog: Log
    get() = log
