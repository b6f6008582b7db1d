package flipboard.model

import flipboard.json.JsonSerializable

/**
 * The user's state as stored on the server.
 */
class UserState : JsonSerializable() {
    /** The services the user last chose to share flips to too. */
    var selectedShareServices: List<String>? = null

    /**
     * Data and MutedAuthor declare no fields of their own.
     */
    class Data : JsonSerializable()

    class MutedAuthor : JsonSerializable()
}
