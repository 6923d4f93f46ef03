/*
 * Registers an account and sets done on success without touching the store's login flag; failure
 * shows the returned message.
 */
package com.tordetra.pro

import androidx.compose.runtime.MutableState
import com.tordetra.pro.Api.Out

// নতুন অ্যাকাউন্ট খোলে — সফল হলে done সেট হয়
suspend fun doSignup(api: Api, email: MutableState<String>, pass: MutableState<String>, name: MutableState<String>, done: MutableState<Boolean>, error: MutableState<String>, busy: MutableState<Boolean>) {
    // Email and name are trimmed; the password is sent as typed.
    when (val out = api.signup(email.value.trim(), pass.value, name.value.trim())) {
        is Out.Ok -> done.value = true
        is Out.Err -> error.value = out.message
    }
    // Reached after either outcome.
    busy.value = false
}
