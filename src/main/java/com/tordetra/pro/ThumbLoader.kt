package com.tordetra.pro

import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/**
 * Runs [load] and wraps the result as an [ImageBitmap]. Returns `null` on any
 * failure or when [load] yields no bitmap.
 */
fun loadThumb(load: () -> Bitmap?): ImageBitmap? =
    runCatching { load() }.getOrNull()?.asImageBitmap()
