package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.Account

/**
 * The server's answer to an account request: the user's id, services and magazines, and the
 * experiments the server put the user in.
 */
class UserInfo : FlipboardBaseResponse() {
    /**
     * AccountRequestObserver passes this to onFailure when success is false.
     */
    var errorcode = 0
    /**
     * Starts as the string "0", so an unset id reads "0" rather than empty or null.
     */
    var userid: String = "0"
    var hasToc = false
    var experiments: Map<String, Any>? = null
    var userInfo: UserInfo? = null
    var myServices: List<Account>? = null
    var myReadLaterServices: List<Account>? = null
    var magazines: List<Magazine>? = null
    /** The sections the user follows, with what the server knows of each. */
    var sections: List<TocSection>? = null
    /** The other users' magazines that this user may flip into. */
    var contributorMagazines: List<Magazine>? = null
}
