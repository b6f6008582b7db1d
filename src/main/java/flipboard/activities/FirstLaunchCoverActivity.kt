package flipboard.activities

/**
 * The first-launch cover screen on phones.
 */
class FirstLaunchCoverActivity : FlipboardActivity()
