package com.tordetra.pro

import android.content.Context

private suspend fun licenseCheck(api: Api, ctx: Context, store: Store) {
    // Only a false verify result drops the license; true leaves stored state untouched.
    if (!api.verify()) dropLicense(ctx, store)
}
