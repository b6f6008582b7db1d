package flipboard.io

/**
 * Running totals of one kind of network traffic.
 */
class ByteCounts {
    /**
     * Counted as Long so large transfers don't overflow.
     */
    var bytesSent = 0L
    var bytesReceived = 0L
    var requestCount = 0
}
