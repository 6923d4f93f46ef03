package com.tordetra.pro

import android.graphics.Bitmap
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Writes a real PNG of the given size and returns its file. */
fun png(dir: File, w: Int, h: Int): File = File(dir, "in_${w}x$h.png").apply {
    outputStream().use { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StoreTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val store = Store(app)

    @Test fun productLibraryAddsAndRemovesKeepingNext() {
        val img = Uri.fromFile(png(app.cacheDir, 2000, 1000))
        assertFalse(store.addProduct(Uri.parse("file:///nowhere.png")))
        repeat(3) { assertTrue(store.addProduct(img)) }
        val all = store.products()
        assertEquals(3, all.size)
        assertEquals(1600, Store.loadBitmap(all[0], 4000)!!.width) // downscaled to maxSide 1600
        store.nextIndex = 9
        assertEquals(2, store.nextIndex) // bounded by the library
        store.removeProduct(0)
        assertEquals(listOf(all[1], all[2]), store.products())
        assertFalse(all[0].exists())
        assertEquals(1, store.nextIndex) // still on the same product
        store.removeProduct(1)
        assertEquals(0, store.nextIndex) // its product gone: wraps
        store.removeProduct(5) // out of range: nothing happens
        assertEquals(listOf(all[1]), store.products())
    }

    @Test fun sessionPicturesAppendAndClear() {
        val img = Uri.fromFile(png(app.cacheDir, 40, 30))
        assertTrue(store.addSessionPicture(img))
        assertTrue(store.addSessionPicture(img))
        assertFalse(store.addSessionPicture(Uri.parse("file:///nowhere.png")))
        assertEquals(2, store.sessionPictures().size)
        store.clearSession()
        assertEquals(emptyList<File>(), store.sessionPictures())
    }

    @Test fun historyKeepsNewestFiftyAndMarksLastUnposted() {
        assertFalse(store.markLastPosted())
        repeat(52) { store.addHistory(HistoryItem("u$it", it, it.toLong(), posted = it == 51)) }
        val h = store.history()
        assertEquals(50, h.size)
        assertEquals("u2", h.first().uri)
        assertTrue(store.markLastPosted())
        assertEquals(listOf(true, true), store.history().takeLast(2).map { it.posted })
        assertFalse(store.history()[47].posted)
        store.clearHistory()
        assertEquals(emptyList<HistoryItem>(), store.history())
    }

    @Test fun signOutDropsLoginAndLicenceOnly() {
        store.loggedIn = true; store.licensed = true; store.appToken = "a"; store.licenseToken = "l"
        store.licenseKey = "k"; store.email = "e@x"; store.accountStatus = "active"
        store.signOut()
        assertFalse(store.loggedIn); assertFalse(store.licensed)
        assertEquals("" to "", store.appToken to store.licenseToken)
        assertEquals("", store.licenseKey)
        assertEquals("e@x" to "active", store.email to store.accountStatus)
    }

    @Test fun settingsKeptAndLoadBitmapDownsamplesByPowersOfTwo() {
        assertTrue(store.overlayOn)
        store.overlayOn = false; store.designsMade = 3
        assertEquals(false to 3, Store(app).overlayOn to Store(app).designsMade)
        assertEquals(1250, Store.loadBitmap(png(app.cacheDir, 5000, 10), 1200)!!.width)
        assertEquals(1000, Store.loadBitmap(png(app.cacheDir, 1000, 10), 1200)!!.width)
    }
}
