package flipboard.activities

/**
 * The first-launch category picker, where tablets start.
 */
class FirstLaunchCategoryPickerActivity : FlipboardActivity()
