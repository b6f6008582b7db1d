/*
 * Runs both widget sizes against a FlapServer fed a rewritten seed in which every cover story, and
 * every item nested in one, is marked nsfw. The feed still loads, but the test expects both
 * widgets to end on their empty layouts. The companion builds that seed once in a temp file before
 * starting the server. The test then points the app at the server, reroutes broadcasts, creates
 * the widgets and polls for up to ten seconds.
 */
package flipboard.widget

import android.appwidget.AppWidgetManager
import android.os.Bundle
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.JsonParser
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.stubs.server.FlapServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files

/** Widgets when no cover story fits: the server stand-in's seed with every cover story marked NSFW. */
@RunWith(RobolectricTestRunner::class)
class WidgetEmptyTest {
    companion object {
        private val server = FlapServer(Files.createTempFile("seed", ".json").also { seed ->
            val json = JsonParser.parseString(File("../../stubs/server/seed.json").readText()).asJsonObject
            // first() throws if the seed has no section whose remoteid is the cover stories id, so
            // a seed change fails here and not in the widget.
            json.getAsJsonArray("sections").map { it.asJsonObject }.first { it.get("remoteid").asString == Section.COVER_STORIES_ID }
                    .getAsJsonArray("items").forEach { item ->
                        (listOf(item) + (item.asJsonObject.getAsJsonArray("items") ?: emptyList())).forEach { it.asJsonObject.addProperty("nsfw", 1) }
                    }
            Files.write(seed, json.toString().toByteArray())
        })
        private val base = "http://localhost:" + server.start(0)
    }

    @Test
    fun widgetsShowTheEmptyViewOfTheirSize() {
        val app = RuntimeEnvironment.getApplication()
        FlipboardManager.instance.settingsPreferences.edit().putString("server_baseurl", base).commit()
        deliverExplicitBroadcastsOnlyToTheirProvider(app)
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val large = widgets.createWidget(FlipboardWidgetMedium::class.java, R.layout.widget_loading_large)
        // This widget is created with the medium provider and given a 300 dp minimum height; the
        // test expects it on the large empty layout.
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(large, Bundle().apply { putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 300) })
        val small = widgets.createWidget(FlipboardWidgetSmall::class.java, R.layout.widget_loading_small)

        val end = System.currentTimeMillis() + 10000
        while ((widgets.getViewFor(small).sourceLayoutResId != R.layout.widget_empty_small || widgets.getViewFor(large).sourceLayoutResId != R.layout.widget_empty_large)
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }

        assertEquals(R.layout.widget_empty_small, widgets.getViewFor(small).sourceLayoutResId)
        assertEquals(app.getString(R.string.widget_empty_instruction), widgets.getViewFor(large).findViewById<TextView>(R.id.loading_instruction).text.toString())
        assertNotNull(widgets.getViewFor(large).findViewById<ImageView>(R.id.eat_icon).drawable)
        // The cover stories did load with items, so the empty views come from the filtering and
        // not from an empty feed.
        assertTrue(FlipboardManager.instance.user.coverStoriesSection.hasItems())
    }
}
