package flipboard.model

import flipboard.json.JsonSerializable

/**
 * The user's state as stored on the server.
 */
class UserState : JsonSerializable() {
    class Data : JsonSerializable()

    class MutedAuthor : JsonSerializable()
}
