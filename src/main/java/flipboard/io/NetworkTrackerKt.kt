/*
 * Shared traffic tallies keyed by request type. Every access synchronizes on requestCounts.
 */
@file:JvmName("NetworkTrackerKt")

package flipboard.io

import java.util.LinkedHashMap

var defaultRequestType = "unknown"
    private set

val requestCounts: MutableMap<RequestType, ByteCounts> = LinkedHashMap()
