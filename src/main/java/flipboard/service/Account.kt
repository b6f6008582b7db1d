package flipboard.service

/**
 * The user's account on a service, with the user's id there.
 */
class Account(val service: String, val serviceId: String?)
