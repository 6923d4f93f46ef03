package com.tordetra.pro

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class LifecyclePauseOrDisposeEffect(private val scope: LifecycleResumePauseEffectScope) : LifecyclePauseOrDisposeEffectResult {
    /**
     * Runs on pause and on dispose; there is nothing to undo.
     */
    override fun runPauseOrOnDisposeEffect() {}
}
