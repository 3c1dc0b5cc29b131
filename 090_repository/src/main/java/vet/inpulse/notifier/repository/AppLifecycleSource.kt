package vet.inpulse.notifier.repository

import kotlinx.coroutines.flow.Flow

/**
 * App lifecycle source for [NotificationRepository].
 *
 * Emit [AppLifecycleState.FOREGROUND] when the app becomes visible and
 * [AppLifecycleState.BACKGROUND] when it is no longer visible.
 *
 * The source is expected to emit the current state on collection. Only the
 * latest state is retained if multiple states are emitted quickly.
 */
interface AppLifecycleSource {
    /**
     * Collectors such as the binder react to each distinct state, not to repeats.
     */
    val state: Flow<AppLifecycleState>
}
