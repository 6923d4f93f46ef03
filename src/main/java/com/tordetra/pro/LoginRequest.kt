/*
 * Logs in with the trimmed email and the password exactly as typed; success marks the store logged
 * in, and failure shows the returned message.
 */
package com.tordetra.pro

import androidx.compose.runtime.MutableState
import com.tordetra.pro.Api.Out

// ইমেইল+পাসওয়ার্ড লগইন; সফল হলে লগইন অবস্থা সেভ হয়
suspend fun doLogin(api: Api, store: Store, email: MutableState<String>, pass: MutableState<String>, error: MutableState<String>, busy: MutableState<Boolean>) {
    when (val out = api.login(email.value.trim(), pass.value)) {
        is Out.Ok -> store.loggedIn = true
        is Out.Err -> error.value = out.message
    }
    // Reached after either outcome.
    busy.value = false
}
