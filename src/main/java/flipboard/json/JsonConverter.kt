/*
 * Parses each API response body into the Java type the Retrofit call declares, through the shared
 * Gson instance.
 */
package flipboard.json

import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import java.lang.reflect.Type

/**
 * Retrofit converter that parses response bodies into the declared model types.
 */
class JsonConverter : Converter.Factory() {
    override fun responseBodyConverter(type: Type, annotations: Array<out Annotation>, retrofit: Retrofit): Converter<ResponseBody, *> {
        // One adapter per declared type, made when the converter is built and reused for every
        // response.
        val adapter = JsonSerializationWrapper.gson.getAdapter(com.google.gson.reflect.TypeToken.get(type))
        // use closes the body after parsing, even when parsing throws.
        return Converter<ResponseBody, Any> { body -> body.use { adapter.fromJson(it.charStream()) } }
    }
}
