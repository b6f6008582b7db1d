package flipboard.json

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import java.io.File
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.lang.reflect.Type

/**
 * The app's one JSON reader and writer, over Gson. Models map to JSON by their field names.
 */
object JsonSerializationWrapper {
    // Untyped numbers (in maps and lists) stay whole numbers when they have no fraction.
    @JvmField
    val gson: Gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()

    /** Builds the adapters of the given types ahead of their first use. */
    @JvmStatic
    fun registerTypes(vararg types: Class<*>) {
        // Gson caches each adapter it builds, so later parses of these types skip building them.
        types.forEach { gson.getAdapter(it) }
    }

    @JvmStatic
    fun toJson(value: Any?): String = gson.toJson(value)

    /** Writes [value] as JSON to [output] and flushes it; the stream stays open. */
    @JvmStatic
    fun writeJson(value: Any?, output: OutputStream) {
        // The writer is flushed but not closed, because closing it would close output too.
        val writer = OutputStreamWriter(output, Charsets.UTF_8)
        gson.toJson(value, writer)
        writer.flush()
    }

    @JvmStatic
    fun writeJson(value: Any?, file: File) {
        // Unlike the stream overload, this one closes the file's stream after writing, also on
        // failure.
        file.outputStream().use { writeJson(value, it) }
    }

    @JvmStatic
    fun <T> fromJson(json: String, type: Class<T>): T? = gson.fromJson(json, type)

    /**
     * The stream is closed after reading, also when parsing fails.
     */
    @JvmStatic
    fun <T> fromJson(input: InputStream, type: Class<T>): T? = InputStreamReader(input, Charsets.UTF_8).use { gson.fromJson(it, type) }

    @JvmStatic
    fun <T> fromJson(input: InputStream, type: Type): T? = InputStreamReader(input, Charsets.UTF_8).use { gson.fromJson(it, type) }

    @JvmStatic
    fun <T> fromJson(file: File, type: Class<T>): T? = fromJson(file.inputStream(), type)

    /**
     * The bytes are decoded as UTF-8 whatever their declared charset.
     */
    @JvmStatic
    fun <T> fromJson(bytes: ByteArray, type: Class<T>): T? = gson.fromJson(String(bytes, Charsets.UTF_8), type)

    @JvmStatic
    fun <T> fromJson(bytes: ByteArray, type: Type): T? = gson.fromJson(String(bytes, Charsets.UTF_8), type)

    /** Reads the generic type that [type] captures, such as a list of strings. */
    @JvmStatic
    fun <T> fromJson(json: String, type: TypeDescriptor<T>): T = gson.fromJson(json, type.type)

    @JvmStatic
    fun <T> fromJson(bytes: ByteArray, type: TypeDescriptor<T>): T? = fromJson(bytes, type.type)

    /** Reads a stream of JSON values one by one; close the iterator when done. */
    @JvmStatic
    fun <T> parseStream(input: InputStream, type: Class<T>): JsonIterator<T> = JsonIterator(input, type, gson)
}
