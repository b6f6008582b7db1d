package flipboard.json

/**
 * Base of the app's JSON models: a model is read from and written to JSON by its field names.
 */
open class JsonSerializable
