package flipboard.toolbox.rx

import rx.Observable
import java.util.concurrent.TimeUnit

object DebouncedBuffer {
    /**
     * Collects items into a list that is emitted once no new item has come for one [unit].
     */
    class Transformer<T>(private val unit: TimeUnit) : Observable.Transformer<T, List<T>> {
        /**
         * publish shares one subscription to source between the buffer and its debounce boundary,
         * so source is not subscribed twice.
         */
        override fun call(source: Observable<T>): Observable<List<T>> = source.publish { shared ->
            shared.buffer(shared.debounce(1, unit))
        }
    }
}
