/*
 * Disposal result for a Compose effect that unregisters a preference change listener from the
 * store's preferences.
 */
package com.tordetra.pro

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

// onDispose-এ লিসেনার খুলে ফেলে
class StoreListenerDisposable(private val store: Store, private val listener: SharedPreferences.OnSharedPreferenceChangeListener) : DisposableEffectResult {
    /**
     * Only removes the listener if it is the same instance that was registered.
     */
    override fun dispose() { store.prefs.unregisterOnSharedPreferenceChangeListener(listener) }
}
