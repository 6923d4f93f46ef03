/*
 * Loads the file through Store.loadBitmap with the fixed argument 1440; the result may be null.
 */
package com.tordetra.pro

import android.graphics.Bitmap
import java.io.File

fun studioBitmapLoad(src: File): Bitmap? = Store.loadBitmap(src, 1440)
