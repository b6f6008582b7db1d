package flipboard.activities

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import flipboard.app.R
import flipboard.service.FlipboardManager

/**
 * Chooses how many items a section's pages show (its density): the default, or fewer and larger,
 * or more and smaller. The section is the one with the id in extra "sid".
 */
class SettingsDensityActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without sid, or for a section the user lacks, the choices still show, but none is
        // checked and a click changes nothing.
        val section = intent.getStringExtra("sid")?.let { FlipboardManager.instance.user.findSection(it) }
        val choices = RadioGroup(this).apply { orientation = LinearLayout.VERTICAL }
        for (type in DENSITIES) {
            choices.addView(RadioButton(this).apply {
                // Ids follow DENSITIES from 1: null gets 1, "low" 2, "high" 3.
                id = DENSITIES.indexOf(type) + 1
                text = getDensityLabel(type, true)
                isChecked = section?.prominenceOverrideType == type
                // A click sets the override at once; there is no separate save step.
                setOnClickListener { section?.prominenceOverrideType = type }
            })
        }
        setContentView(choices)
    }

    override fun getPageName(): String? = "density"

    companion object {
        /** The densities, by the item prominence override the server knows: none is the default. */
        val DENSITIES = listOf(null, "low", "high")

        /** The name of density [type]; [forSection]: as a section's menu shows it. */
        @JvmStatic
        fun getDensityLabel(type: String?, forSection: Boolean): String = FlipboardManager.instance.resources.getString(when (type) {
            "low" -> R.string.density_low
            "high" -> R.string.density_high
            else -> R.string.density_default
        })
    }
}
