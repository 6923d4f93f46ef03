package com.tordetra.pro

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StudioTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val store get() = Store(rule.activity)

    /** Opens the studio on one session picture and starts making designs; returns the page's bridge and job id. */
    private fun makeDesign(): Pair<Any, Int> {
        store.addSessionPicture(Uri.fromFile(png(rule.activity.cacheDir, 300, 200)))
        rule.setContent { Column { Studio(store) } }
        val name = store.sessionPictures().single().name
        waitFor { rule.onAllNodesWithContentDescription(name).fetchSemanticsNodes().size == 1 }
        rule.onNodeWithText("ছবি বাছুন").performClick()
        assertEquals(PickerActivity::class.java.name, shadowOf(rule.activity).nextStartedActivity.component!!.className)
        // The engine's WebView outlives a test: its last call tells the new one apart.
        val field = TemplateEngine::class.java.getDeclaredField("web").apply { isAccessible = true }
        val before = (field.get(TemplateEngine) as WebView?)?.let { shadowOf(it).lastEvaluatedJavascript }
        rule.onNodeWithText("ডিজাইন বানান").performClick()
        waitFor { field.get(TemplateEngine) != null }
        val web = field.get(TemplateEngine) as WebView
        // Robolectric's WebView runs no JavaScript: the test plays the page.
        shadowOf(web).webViewClient.onPageFinished(web, "file:///android_asset/")
        waitFor { shadowOf(web).lastEvaluatedJavascript.let { it != before && it.endsWith(", -1)") } }
        val id = shadowOf(web).lastEvaluatedJavascript.removePrefix("pmRender(").substringBefore(',').toInt()
        val bridge = shadowOf(web).getJavascriptInterface("Android")
        assertTrue(call(bridge, "input", id).toString().startsWith("data:image/jpeg;base64,"))
        return bridge to id
    }

    /** Lets the render thread run (Compose's waitUntil starves it here) until [done]. */
    private fun waitFor(done: () -> Boolean) {
        for (i in 0 until 100) if (!done()) { Thread.sleep(50); rule.waitForIdle() }
        assertTrue(done())
    }

    private fun call(bridge: Any, name: String, vararg args: Any): Any? =
        bridge.javaClass.methods.first { it.name == name }.invoke(bridge, *args)

    @Test fun designFromThePageIsShownAndCounted() {
        val (bridge, id) = makeDesign()
        val jpeg = ByteArrayOutputStream().also {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        call(bridge, "done", id, 2, "Frame", "data:image/jpeg;base64," + Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP))
        waitFor { rule.onAllNodesWithContentDescription("Frame").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(1, store.designsMade)
    }

    @Test fun failedDesignShowsNone() {
        val (bridge, id) = makeDesign()
        call(bridge, "fail", id, "The picture could not be loaded")
        call(bridge, "done", id, 1, "Clean", "data:image/jpeg;base64,") // answered already: ignored
        rule.waitForIdle()
        assertEquals(0, store.designsMade)
        assertTrue(rule.onAllNodesWithContentDescription("Clean").fetchSemanticsNodes().isEmpty())
    }

    @Test fun pickerKeepsDecodablePicturesAndCountsFailures() {
        val picker = Robolectric.buildActivity(PickerActivity::class.java).setup().get()
        val started = shadowOf(picker).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_PICK_IMAGES, started.intent.action)
        assertEquals(8, started.intent.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0))
        val good = Uri.fromFile(png(picker.cacheDir, 50, 40))
        val data = Intent().apply {
            clipData = ClipData.newRawUri(null, good).apply { addItem(ClipData.Item(Uri.parse("file:///nowhere.png"))) }
        }
        shadowOf(picker).receiveResult(started.intent, Activity.RESULT_OK, data)
        waitFor { picker.isFinishing }
        assertEquals(1, Store(picker).sessionPictures().size)
        assertEquals("1\u099f\u09be \u099b\u09ac\u09bf \u09aa\u09a1\u09bc\u09be \u0997\u09c7\u09b2 \u09a8\u09be", ShadowToast.getTextOfLatestToast())
    }

    @Test fun noPickFinishesAtOnce() {
        val picker = Robolectric.buildActivity(PickerActivity::class.java).setup().get()
        shadowOf(picker).receiveResult(shadowOf(picker).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertTrue(picker.isFinishing)
    }
}
