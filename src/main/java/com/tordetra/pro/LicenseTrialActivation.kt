/*
 * Tries activation without a key, marking the store licensed on success and showing a fixed
 * message instead of the server's on failure.
 */
package com.tordetra.pro

import androidx.compose.runtime.MutableState
import com.tordetra.pro.Api.Out

// কী ছাড়া অ্যাক্টিভেশন চেষ্টা করে
suspend fun activateTrial(api: Api, store: Store, error: MutableState<String>, busy: MutableState<Boolean>) {
    when (api.activate()) {
        is Out.Ok -> store.licensed = true
        is Out.Err -> error.value =
            "এখনো license পাওয়া যায়নি। Admin দিলে আপনা-আপনি ঢুকে যাবে।"
    }
    // Reached after either outcome.
    busy.value = false
}
