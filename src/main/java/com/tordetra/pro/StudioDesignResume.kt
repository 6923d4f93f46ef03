/*
 * Callback that turns a design result into a coroutine resumption, using null on failure.
 */
package com.tordetra.pro

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

// ব্যর্থ হলে null দিয়ে resume করে
class StudioDesignResume(
    private val cont: CancellableContinuation<TemplateEngine.Design?>
) : (Result<TemplateEngine.Design?>) -> Unit {
    /**
     * Skips resuming once the continuation is cancelled or already completed, because a second
     * resume would throw.
     */
    override fun invoke(r: Result<TemplateEngine.Design?>) { if (cont.isActive) cont.resume(r.getOrNull()) }
}
