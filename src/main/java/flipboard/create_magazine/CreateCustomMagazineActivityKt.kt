package flipboard.create_magazine

/**
 * Intent extra keys, which senders and receivers must share.
 */
val magazineIdKey = "magazine_id"
val magazineWasGroupKey = "magazine_was_group"
val addToHomeKey = "add_to_home"
val magazineTypeKey = "magazine_type"
