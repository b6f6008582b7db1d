package flipboard.service

/**
 * The user's home already holds as many favorites as it may ([max]).
 */
class MaxFavoritesReachedException(val max: Int) : Exception("At most $max favorites")
