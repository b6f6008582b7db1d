package flipboard.service

/**
 * The user's account on a service, with the user's id there.
 */
class Account(val service: String, val serviceId: String?) {
    /** The user's profile on the service, as the server sends it. */
    @JvmField
    var userInfo: Profile? = null

    class Profile(@JvmField var screenname: String? = null)
}
