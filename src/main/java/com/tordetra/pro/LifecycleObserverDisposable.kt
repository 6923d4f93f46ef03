/*
 * Disposal result for a Compose effect that detaches a lifecycle observer from its owner.
 */
package com.tordetra.pro

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// onDispose-এ অবজার্ভার খুলে ফেলে
class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val obs: LifecycleEventObserver
) : DisposableEffectResult {
    /**
     * Removes the same observer instance passed in at construction.
     */
    override fun dispose() = lifecycleOwner.lifecycle.removeObserver(obs)
}
