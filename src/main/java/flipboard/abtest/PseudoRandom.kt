package flipboard.abtest

/**
 * Puts a device in a stable bucket for an experiment, from the experiment id and the device's udid.
 */
object PseudoRandom {
    /**
     * True when the device's bucket, 1 to [buckets], for [experimentId] lies in [rangeStart]..[rangeEnd].
     */
    @JvmStatic
    fun isInPercentRange(experimentId: Int, udid: String, buckets: Int, rangeStart: Int, rangeEnd: Int): Boolean {
        // floorMod keeps the result in 0..buckets-1 even for a negative hash, so the bucket is
        // 1..buckets. For example, hash -7 with 100 buckets gives 93 + 1 = 94. buckets must be
        // above 0, or floorMod throws.
        val bucket = Math.floorMod("$experimentId:$udid".hashCode(), buckets) + 1
        return bucket in rangeStart..rangeEnd
    }
}
