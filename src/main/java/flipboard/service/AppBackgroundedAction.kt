/*
 * Pauses network activity when the backgrounding timer fires; the emitted value is ignored.
 */
package flipboard.service

import rx.functions.Action1

object AppBackgroundedAction : Action1<Long> {

    override fun call(aLong: Long?) {
        FlipboardManager.instance.pauseNetwork()
    }
}
