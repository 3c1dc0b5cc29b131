/*
 * Decides whether closing the app should be held back, and signals when the app must close.
 * hasBlockingWork polls the supplied checks. requestClose sets mustClose to true on the guard's
 * scope, optionally after a delay, and observers of mustClose react to the change. Nothing resets
 * the flag.
 */
package vet.inpulse.app.lifecycle

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlin.time.Duration

/**
 * Tracks application-level blocking work
 * to decide when the app should be allowed to close.
 */
class AppCloseGuard(
    private val checks: List<() -> Boolean>,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    /**
     * Starts false, and only requestClose writes to it, always setting it to true.
     */
    private val _mustClose = MutableStateFlow(false)
    val mustClose: StateFlow<Boolean> = _mustClose.asStateFlow()

    /**
     * any stops at the first check that returns true, and an empty list yields false.
     */
    fun hasBlockingWork(): Boolean = checks.any { it() }

    fun requestClose(delay: Duration = Duration.ZERO) {
        scope.launch {
            // A zero or negative delay skips waiting. The flag is set inside the launched
            // coroutine, so it may still be false when requestClose returns.
            if (delay > Duration.ZERO) delay(delay)
            _mustClose.value = true
        }
    }
}
