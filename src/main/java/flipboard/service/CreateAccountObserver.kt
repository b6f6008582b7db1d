/*
 * Turns the account-creation response into a user switch and user-state updates, then reports the
 * outcome to the given observer as CreateAccountMessage values. A null response, a success flag of
 * false or a thrown error each only send FAILED_WITH_MESSAGE with a text message.
 */
package flipboard.service

import flipboard.abtest.Experiments
import flipboard.app.R
import flipboard.model.UserInfo
import flipboard.service.FlipboardManager.CreateAccountMessage
import flipboard.service.FlipboardManager.SectionsAndAccountMessage
import flipboard.toolbox.Observer
import flipboard.toolbox.rx.ObserverAdapter

/**
 * Observes the result of creating a Flipboard account.
 */
class CreateAccountObserver internal constructor(private val observer: Observer<FlipboardManager, CreateAccountMessage, Any?>) : ObserverAdapter<UserInfo?>() {
    override fun onNext(result: UserInfo?) {
        var newUser = result

        // just handle the failure states first
        if (newUser == null) {
            observer.notify(FlipboardManager.instance, CreateAccountMessage.FAILED_WITH_MESSAGE, "Unexpected null response from flap")
        } else if (!newUser.success) {
            observer.notify(FlipboardManager.instance, CreateAccountMessage.FAILED_WITH_MESSAGE,
                    if (newUser.errormessage != null) newUser.errormessage else "")
        } else {
            // Experiments are saved from the outer response before any nested user info replaces
            // it.
            Experiments.saveServerExperiments(newUser.experiments)

            // use the nested user info when the response has one
            if (newUser.userInfo != null) {
                newUser = newUser.userInfo!!
            }

            // Only a different user id switches users; the same id keeps the current User and
            // skips onAccountCreated.
            if (newUser.userid != FlipboardManager.instance.user.uid) {
                // new user account
                FlipboardManager.instance.switchUser(User(newUser.userid))
                FlipboardManager.instance.user.onAccountCreated()
            }

            // update all services that the user has added
            FlipboardManager.instance.user.updateServices(newUser.myServices, newUser.myReadLaterServices)
            FlipboardManager.instance.user.updateMagazines(newUser.magazines)
            observer.notify(FlipboardManager.instance, CreateAccountMessage.SUCCEEDED, newUser)
            // Section observers hear about the account only after the creating observer has been
            // told of success.
            FlipboardManager.instance.sectionsProxy.notifyObservers(SectionsAndAccountMessage.FLIPBOARD_ACCOUNT_CREATED, FlipboardManager.instance.user)
        }

    }

    override fun onError(e: Throwable) {
        // The throwable's details are dropped; callers get the localized generic failure string.
        observer.notify(FlipboardManager.instance, CreateAccountMessage.FAILED_WITH_MESSAGE, FlipboardManager.instance.app.resources.getString(R.string.create_account_failed))
    }
}
