package flipboard.gui.section

import flipboard.util.Log

private val paginator = Log.getLog("paginator")

fun paginatorLog(): Log = paginator

/** The request code of the item detail screen started from a section. */
const val REQUEST_CODE_ITEM = 1001

private val presenter = Log.getLog("presenter")

fun presenterLog(): Log = presenter
