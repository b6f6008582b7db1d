/*
 * Applies a fetched UserInfo to the current user's services, read-later services and magazines,
 * then notifies section observers with FLIPBOARD_ACCOUNT_UPDATED and the user.
 */
package flipboard.service

import flipboard.model.UserInfo
import rx.functions.Action1

internal object UserProfileUpdateAction : Action1<UserInfo> {
    override fun call(userInfo: UserInfo) {
        FlipboardManager.instance.user.updateServices(userInfo.myServices, userInfo.myReadLaterServices)
        FlipboardManager.instance.user.updateMagazines(userInfo.magazines)
        FlipboardManager.instance.sectionsProxy.notifyObservers(FlipboardManager.SectionsAndAccountMessage.FLIPBOARD_ACCOUNT_UPDATED, FlipboardManager.instance.user)
    }
}
