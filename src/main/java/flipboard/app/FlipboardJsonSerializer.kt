package flipboard.app

import com.flipboard.goldengate.JsonSerializer
import flipboard.json.JsonSerializationWrapper

/**
 * The JSON conversion of the JavaScript bridges: the app's own JSON reader and writer.
 */
class FlipboardJsonSerializer : JsonSerializer {
    /**
     * Both directions go through the one wrapper, so values sent to and read from a bridge convert
     * the same way.
     */
    override fun <T> toJson(stuff: T): String = JsonSerializationWrapper.toJson(stuff)

    override fun <T> fromJson(json: String, type: Class<T>): T? = JsonSerializationWrapper.fromJson(json, type)
}
