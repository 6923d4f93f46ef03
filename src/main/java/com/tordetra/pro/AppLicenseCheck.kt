package com.tordetra.pro

import android.content.Context

suspend fun licenseCheck(api: Api, ctx: Context, store: Store) {
    // Only a false verify result drops the license; true leaves stored state untouched.
    if (!api.verify()) dropLicense(ctx, store)
}

/** Drops the licence from the store: not licensed, licence token gone. */
fun dropLicense(ctx: Context, store: Store) {
    store.licensed = false
    store.licenseToken = ""
}
