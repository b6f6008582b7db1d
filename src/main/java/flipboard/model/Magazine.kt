package flipboard.model

import flipboard.json.JsonSerializable

/**
 * A magazine a user made: its section's id, and the target that items are sent to.
 */
class Magazine : JsonSerializable() {
    @JvmField
    var remoteid: String? = null
    @JvmField
    var title: String? = null
    @JvmField
    var service: String? = null
    /** Where the server puts what is posted into the magazine. */
    @JvmField
    var magazineTarget: String? = null
}
