package flipboard.model

import flipboard.json.JsonSerializable

/**
 * A magazine a user made.
 */
class Magazine : JsonSerializable() {
    var remoteid: String? = null
    var title: String? = null
    var service: String? = null
    /** Where the server puts what is posted into the magazine. */
    var magazineTarget: String? = null
}
