/*
 * Launches the system photo picker, limited to images and to at most 8 items, and copies each
 * picked image into the session pictures through Store. The copying runs on a background thread.
 * Back on the UI thread, the activity shows a toast if some images failed and then finishes
 * itself. An empty pick finishes the activity at once.
 */
package com.tordetra.pro

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import kotlin.concurrent.thread

/**
 * Opens the system image picker (up to 8 images) and adds the picked
 * images to the session pictures.
 */
class PickerActivity : ComponentActivity() {

    /**
     * Created as a property initializer because the result API requires the launcher to be
     * registered before the activity is started.
     */
    private val picker = registerForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(8)
    ) { uris ->
        if (uris.isEmpty()) { finish(); return@registerForActivityResult }
        // Decode + write off the main thread.
        val app = applicationContext
        // Uses the application context, so the worker thread keeps no reference to this activity.
        thread {
            val s = Store(app)
            var ok = 0
            for (u in uris) if (s.addSessionPicture(u)) ok++
            runOnUiThread {
                // For example, if 5 images were picked and 3 were stored, the toast starts with 2.
                if (ok < uris.size)
                    Toast.makeText(app, "${uris.size - ok}\u099f\u09be \u099b\u09ac\u09bf \u09aa\u09a1\u09bc\u09be \u0997\u09c7\u09b2 \u09a8\u09be", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the earlier picker request is still pending, and its result reaches the
        // re-registered launcher, so it is launched only on a fresh start.
        if (savedInstanceState == null) {
            picker.launch(
                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
            )
        }
    }
}
