/*
 * Collects every remaining element of a JsonIterator into a list, then closes the iterator.
 */
@file:JvmName("ExtensionsKt")

package flipboard.json

inline fun <T> JsonIterator<T>.toList(): List<T> {
    val list = asSequence().toList()
    close()
    return list
}
