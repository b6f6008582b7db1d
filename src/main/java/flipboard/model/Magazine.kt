package flipboard.model

import flipboard.json.JsonSerializable

/**
 * A magazine a user made.
 */
class Magazine : JsonSerializable()
