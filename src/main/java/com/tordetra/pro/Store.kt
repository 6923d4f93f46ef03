/*
 * Keeps all state in one private SharedPreferences file: membership flags and tokens, counters,
 * and lists encoded as JSON. It also keeps JPEG copies of picked images in two directories under
 * filesDir. The product and session lists store only file names. Readers rebuild File objects from
 * those names and drop any whose file is missing. Incoming images pass through decode, which
 * shrinks them to a longest side of at most 1600, and are then written as JPEG at quality 95.
 * Every write uses apply(), so later reads in this process see the new value before it reaches
 * disk.
 */
package com.tordetra.pro

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Owns the preferences file, the on-disk product library and the
 * session pictures.
 */
class Store(context: Context) {

    /**
     * The application context outlives any activity that creates a Store.
     */
    private val app = context.applicationContext

    val prefs: SharedPreferences = app.getSharedPreferences("tordetra", Context.MODE_PRIVATE)

    // --- membership ---
    var loggedIn: Boolean
        get() = prefs.getBoolean("loggedIn", false)
        set(v) = prefs.edit().putBoolean("loggedIn", v).apply()

    var licensed: Boolean
        get() = prefs.getBoolean("licensed", false)
        set(v) = prefs.edit().putBoolean("licensed", v).apply()

    var licenseKey: String
        get() = prefs.getString("licenseKey", "") ?: ""
        set(v) = prefs.edit().putString("licenseKey", v).apply()

    var email: String
        get() = prefs.getString("email", "") ?: ""
        set(v) = prefs.edit().putString("email", v).apply()

    var appToken: String
        get() = prefs.getString("appToken", "") ?: ""
        set(v) = prefs.edit().putString("appToken", v).apply()

    var licenseToken: String
        get() = prefs.getString("licenseToken", "") ?: ""
        set(v) = prefs.edit().putString("licenseToken", v).apply()

    /** Defaults to "pending". */
    var accountStatus: String
        get() = prefs.getString("accountStatus", "pending") ?: "pending"
        set(v) = prefs.edit().putString("accountStatus", v).apply()

    /** Drops the login and license entries; email and account status stay. */
    fun signOut() = prefs.edit()
        .remove("loggedIn").remove("licensed").remove("appToken")
        .remove("licenseToken").remove("licenseKey").apply()

    /**
     * Unlike the other flags, this defaults to true.
     */
    var overlayOn: Boolean
        get() = prefs.getBoolean("overlayOn", true)
        set(v) = prefs.edit().putBoolean("overlayOn", v).apply()

    var designsMade: Int
        get() = prefs.getInt("designsMade", 0)
        set(v) = prefs.edit().putInt("designsMade", v).apply()

    // --- product library ---
    private val dir = File(app.filesDir, "products").apply { mkdirs() }

    /**
     * Indexes used by other methods refer to this filtered list, so they count only files that
     * still exist.
     */
    fun products(): List<File> {
        val arr = JSONArray(prefs.getString("products", "[]"))
        return (0 until arr.length()).map { File(dir, arr.getString(it)) }.filter { it.exists() }
    }

    private fun saveProducts(files: List<File>) {
        prefs.edit().putString("products", JSONArray(files.map { it.name }).toString()).apply()
    }

    /**
     * Reads are clamped to 0..size-1. For example, a stored 7 with 3 products reads as 2, and no
     * products reads as 0. Writes store the raw value.
     */
    var nextIndex: Int
        get() = prefs.getInt("next", 0).coerceIn(0, maxOf(0, products().size - 1))
        set(v) = prefs.edit().putInt("next", v).apply()

    /** Decode, downscale, persist. Returns false on failure — a bad URI must not crash. */
    fun addProduct(uri: Uri): Boolean = runCatching {
        val bmp = decode(uri, maxSide = 1600)
        // The random 4-digit suffix keeps two files created in the same millisecond from sharing a
        // name.
        val f = File(dir, "p_${System.currentTimeMillis()}_${(1000..9999).random()}.jpg")
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        // The list is updated only after the JPEG is written, so a failed decode or compress
        // leaves the list unchanged.
        saveProducts(products() + f)
        true
    }.getOrElse { false }

    fun removeProduct(index: Int) {
        val all = products().toMutableList()
        if (index !in all.indices) return
        // Reads the raw stored value, not the clamped nextIndex, so the shift below works on the
        // real position.
        val idx = prefs.getInt("next", 0)
        all.removeAt(index).delete()
        saveProducts(all)
        // With 4 products and next=2: removing index 0 gives next=1, which is the same product.
        // Removing index 2 keeps next at 2, which is the product that followed it. With next=3,
        // removing index 3 leaves 3 items, so next wraps to 0.
        nextIndex = when {
            all.isEmpty() -> 0
            index < idx -> idx - 1
            idx < all.size -> idx
            else -> 0
        }
    }

    // --- session pictures -------------------------------------------
    private val sessionDir = File(app.filesDir, SESSION).apply { mkdirs() }

    fun sessionPictures(): List<File> {
        val arr = JSONArray(prefs.getString(SESSION, "[]"))
        return (0 until arr.length()).map { File(sessionDir, arr.getString(it)) }
            .filter { it.exists() }
    }

    /**
     * Works the same way as addProduct but writes to the session directory and appends to the list
     * stored under SESSION.
     */
    fun addSessionPicture(uri: Uri): Boolean = runCatching {
        val bmp = decode(uri, maxSide = 1600)
        val f = File(sessionDir, "s_${System.currentTimeMillis()}_${(1000..9999).random()}.jpg")
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        // append — picking again adds to the session
        prefs.edit().putString(SESSION, JSONArray(sessionPictures().map { it.name } + f.name).toString()).apply()
        true
    }.getOrElse { false }

    /** Deletes every session picture and empties the list. */
    fun clearSession() {
        // Deletes every file in the directory, including any that are not listed. listFiles()
        // returns null if the directory cannot be read.
        sessionDir.listFiles()?.forEach { it.delete() }
        prefs.edit().putString(SESSION, "[]").apply()
    }

    // --- history ------------------------------------------------------
    fun history(): List<HistoryItem> {
        val arr = JSONArray(prefs.getString("history", "[]"))
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // An entry without a "posted" field reads as false.
            HistoryItem(o.getString("uri"), o.getInt("from"), o.getLong("time"), o.optBoolean("posted"))
        }
    }

    fun addHistory(item: HistoryItem) {
        // Keeps the newest 50 entries and drops the oldest first.
        val all = (history() + item).takeLast(50)
        writeHistory(all)
    }

    /** Marks the latest not-yet-posted entry as posted; false if there is none. */
    fun markLastPosted(): Boolean {
        val all = history().toMutableList()
        // Searches from the end, so the most recently added unposted entry is the one chosen.
        val idx = all.indexOfLast { !it.posted }
        if (idx < 0) return false
        all[idx] = all[idx].copy(posted = true)
        writeHistory(all)
        return true
    }

    fun clearHistory() = writeHistory(emptyList())

    private fun writeHistory(all: List<HistoryItem>) {
        val arr = JSONArray()
        for (h in all) arr.put(JSONObject()
            .put("uri", h.uri).put("from", h.from).put("time", h.time).put("posted", h.posted))
        prefs.edit().putString("history", arr.toString()).apply()
    }

    private fun decode(uri: Uri, maxSide: Int): Bitmap {
        val src = ImageDecoder.createSource(app.contentResolver, uri)
        // The software allocator puts the bitmap's pixels in ordinary memory rather than in a
        // hardware buffer.
        return ImageDecoder.decodeBitmap(src) { d, info, _ ->
            d.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            val w = info.size.width; val h = info.size.height
            // A 4000x3000 image gives s=0.4 and a target of 1600x1200. A 1200x800 image gives s>1
            // and is left at full size, so images are never enlarged.
            val s = maxSide.toFloat() / maxOf(w, h)
            if (s < 1f) d.setTargetSize((w * s).toInt(), (h * s).toInt())
        }
    }

    companion object {
        /**
         * Used both as the directory name and as the preferences key of the session list.
         */
        const val SESSION = "session"

        /** Decodes [file] downsampled by the largest power of two that keeps
         *  its longer side at or above [maxSide]. */
        fun loadBitmap(file: File, maxSide: Int): Bitmap? {
            val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.path, o)
            var sample = 1
            // For width 4000 and maxSide 1000: 4000/2=2000 and 4000/4=1000 both pass, 4000/8=500
            // fails, so sample=4 and the result is 1000 wide.
            while (maxOf(o.outWidth, o.outHeight) / (sample * 2) >= maxSide) sample *= 2
            return BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply {
                inSampleSize = sample
            })
        }
    }
}
