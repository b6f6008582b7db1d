package flipboard.json

import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.Closeable
import java.io.InputStream
import java.io.InputStreamReader

/**
 * Reads a stream of JSON values one by one, each parsed as [type].
 */
class JsonIterator<T>(input: InputStream, private val type: Class<T>, private val gson: Gson = Gson()) : Iterator<T>, Closeable {
    /**
     * Lenient mode lets several top-level JSON values follow one another in one stream.
     */
    private val reader = JsonReader(InputStreamReader(input, Charsets.UTF_8)).apply { isLenient = true }

    /**
     * True until the reader is past the last value.
     */
    override fun hasNext() = reader.peek() != JsonToken.END_DOCUMENT

    override fun next(): T = gson.fromJson(reader, type)

    /**
     * Closing the reader also closes the wrapped input stream.
     */
    override fun close() = reader.close()
}
