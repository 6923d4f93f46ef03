package com.tordetra.pro

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class LifecyclePauseOrDisposeEffect(private val scope: LifecycleResumePauseEffectScope) : LifecyclePauseOrDisposeEffectResult {
        /**
         * Runs on pause and on dispose; the scope must be a LifecycleOwner or the cast throws.
         */
        override fun runPauseOrOnDisposeEffect() { val lifecycleOwner = scope as LifecycleOwner }
    }
