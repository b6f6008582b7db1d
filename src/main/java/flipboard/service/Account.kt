package flipboard.service

import flipboard.model.UserService

/**
 * The user's account on a service, with the user's id there.
 */
class Account(val service: String, val serviceId: String?) {
    /** The user's profile on the service, as the server lists it. */
    @JvmField
    var userInfo: UserService? = null
}
