/*
 * Sends the trimmed key for activation, then marks the store licensed or shows the returned error
 * message.
 */
package com.tordetra.pro

import androidx.compose.runtime.MutableState
import com.tordetra.pro.Api.Out

// লাইসেন্স কী অ্যাক্টিভেট করে; ব্যর্থ হলে এরর দেখায়
suspend fun activateLicense(api: Api, store: Store, key: MutableState<String>, error: MutableState<String>, busy: MutableState<Boolean>) {
    val out = api.activate(key.value.trim())
    when (out) {
        is Out.Ok -> store.licensed = true
        is Out.Err -> error.value = out.message
    }
    // Reached after either outcome, so the busy state clears on success and on error.
    busy.value = false
}
