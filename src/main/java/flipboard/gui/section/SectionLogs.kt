package flipboard.gui.section

import flipboard.util.Log

private val paginator = Log.getLog("paginator")

fun paginatorLog(): Log = paginator
