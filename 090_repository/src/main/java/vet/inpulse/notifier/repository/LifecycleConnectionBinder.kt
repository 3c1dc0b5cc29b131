/*
 * Turns a stream of app lifecycle states into connect and disconnect calls on a
 * NotificationRepository. A launched coroutine collects the source with repeated states dropped:
 * foreground connects at once, and background waits the grace period, then disconnects. Because
 * collectLatest cancels the running handler when a new state arrives, returning to foreground
 * during the grace period cancels the pending disconnect. The extension function builds a binder
 * and binds it immediately.
 */
package vet.inpulse.notifier.repository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

class LifecycleConnectionBinder internal constructor(
    private val repository: NotificationRepository,
    private val source: AppLifecycleSource,
    private val scope: CoroutineScope,
    private val backgroundGracePeriod: Duration = 5.seconds,
) {
    /**
     * Kept so a second bind returns the running job instead of starting another collector.
     */
    private var bindingJob: Job? = null

    fun bind(): Job {
        bindingJob?.let { existing ->
            if (existing.isActive) return existing
        }
        val job = scope.launch {
            source.state
                .distinctUntilChanged()
                .collectLatest { state ->
                    when (state) {
                        AppLifecycleState.FOREGROUND -> repository.connect()
                        AppLifecycleState.BACKGROUND -> {
                            // A zero or negative grace period skips the wait and disconnects right
                            // away.
                            if (backgroundGracePeriod > Duration.ZERO) {
                                delay(backgroundGracePeriod)
                            }
                            repository.disconnect()
                        }
                    }
                }
        }
        bindingJob = job
        return job
    }

    fun unbind() {
        // Cancelling during the grace delay drops the pending disconnect, so the repository keeps
        // its current connection.
        bindingJob?.cancel()
        bindingJob = null
    }
}

/**
 * Bind a [NotificationRepository] to the application lifecycle.
 *
 * On foreground the repository connects; on background it disconnects
 * after a short grace period.
 */
fun NotificationRepository.bindToLifecycle(
    source: AppLifecycleSource,
    scope: CoroutineScope,
    backgroundGracePeriod: Duration = 5.seconds,
): LifecycleConnectionBinder {
    val binder = LifecycleConnectionBinder(
        repository = this,
        source = source,
        scope = scope,
        backgroundGracePeriod = backgroundGracePeriod,
    )
    binder.bind()
    return binder
}
