package flipboard.gui.board

import android.os.SystemClock
import flipboard.abtest.ExperimentFlags
import flipboard.service.Section
import rx.functions.Func1

internal object UpdateContentFilter : Func1<Section, Boolean> {
    // A section needs updating once it is older than the configured number of minutes.
    override fun call(section: Section): Boolean {
        // Compares elapsed time since boot in milliseconds; e.g. an interval of 15 minutes gives
        // 900000 ms, and a timestamp taken on another clock would skew this.
        return SystemClock.elapsedRealtime() - section.timestamp > ExperimentFlags.contentRefreshIntervalMinutes * 60000L
    }
}
