package vet.inpulse.notifier.repository

import java.util.concurrent.CancellationException
import kotlin.ranges.coerceAtMost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import vet.inpulse.notifier.Notification
import vet.inpulse.notifier.NotificationsClient
import vet.inpulse.notifier.StreamEvent
import vet.inpulse.notifier.parsePushPayload
import vet.inpulse.notifier.parseRetractionPayload
import vet.inpulse.notifier.storage.NotificationStore

/**
 * Local cache + reconnecting event stream client.
 *
 *   repo.connect()                    // start receiving events
 *   repo.observeAll()                 // Flow<List<Notification>>
 *   repo.observeUnseen()              // Flow<List<Notification>> (unseen only)
 *   repo.markSeen(id)
 *   repo.disconnect()                 // stop receiving events
 */
class NotificationRepository(
    private val client: NotificationsClient,
    private val store: NotificationStore,
    private val scope: CoroutineScope,
    private val fcmTokenProvider: FcmTokenProvider? = null,
    private val reconnect: ReconnectConfig? = ReconnectConfig(),
) {
    private val mutex = Mutex()
    /**
     * This is written only under the mutex, but isConnected reads it without the lock.
     */
    @Volatile private var connectionJob: Job? = null

    /**
     * Connect and process events. Returns a Job you can use to disconnect.
     *
     * If called when already connected, returns the existing Job.
     *
     * Auto-reconnect with exponential backoff is on by default; pass
     * `reconnect = null` in the constructor to make the repository give up
     * after the first failure.
     */
    suspend fun connect(): Job = mutex.withLock {
        // The mutex makes this check and the launch below atomic, so concurrent callers share one
        // loop instead of starting two.
        connectionJob?.takeIf { it.isActive }?.let { return@withLock it }
        scope.launch { runConnectionLoop() }.also { connectionJob = it }
    }

    suspend fun disconnect() = mutex.withLock {
        // Joining waits for the loop to finish unwinding, so no event is written to the store
        // after disconnect() returns.
        connectionJob?.cancelAndJoin()
        connectionJob = null
    }

    val isConnected: Boolean get() = connectionJob?.isActive ?: false

    fun observeAll(): Flow<List<Notification>> = store.observeAll()
    fun observeUnseen(): Flow<List<Notification>> = store.observeUnseen()

    /**
     * Handles a push payload. Returns true if the payload was a Notification
     * and was cached.
     */
    suspend fun onPushReceived(payload: String): Boolean {
        val n = parsePushPayload(payload) ?: return false
        store.insert(n)
        return true
    }

    /**
     * Handles a retraction payload. Returns true if the payload was a
     * recognized retraction and was applied.
     */
    suspend fun onRetractionReceived(payload: String): Boolean {
        val r = parseRetractionPayload(payload) ?: return false
        store.retract(r)
        return true
    }

    suspend fun get(id: UInt): Notification? = store.get(id)
    suspend fun markSeen(id: UInt) = store.markSeen(id)
    suspend fun markAllSeen() = store.markAllSeen()
    suspend fun prune() = store.prune()
    suspend fun clear() = store.clear()

    // --- internals ---

    private suspend fun runConnectionLoop() {
        // Reconnect-disabled mode: single attempt, failures propagate.
        val policy = reconnect ?: run {
            // A null provider or a blank token skips registration, but the stream is still
            // collected.
            fcmTokenProvider?.getFcmToken()?.takeIf { it.isNotBlank() }?.let { token ->
                client.registerDeviceToken(token, fcmTokenProvider.getLocale())
            }
            collectOnce()
            return
        }

        var delayMs = policy.initialDelay
        while (currentCoroutineContext().isActive) {
            try {
                fcmTokenProvider?.getFcmToken()?.takeIf { it.isNotBlank() }?.let { token ->
                    client.registerDeviceToken(token, fcmTokenProvider.getLocale())
                }
                // Any received event resets the backoff.
                collectOnce { delayMs = policy.initialDelay }
                // Connection closed cleanly. Fall through and attempt a reconnect.
            } catch (e: CancellationException) {
                // Cancellation must be rethrown before the Throwable catch below, or disconnect()
                // would be treated as a retryable failure and the loop would keep running.
                throw e
            } catch (e: Throwable) {
                // A non-retryable error ends the loop silently; the Job then completes normally
                // and isConnected turns false.
                if (!policy.shouldRetry(e)) return
                // fall through to delay + retry
            }
            // If the scope was cancelled while the stream was closing cleanly, stop here instead
            // of sleeping.
            if (!currentCoroutineContext().isActive) return
            delay(delayMs)
            // Backoff grows geometrically and is capped; for example, with an initial delay of
            // 1000, factor 2 and max 30000, the waits are 1000, 2000, 4000 and so on until they
            // stay at 30000.
            delayMs = (delayMs * policy.factor).coerceAtMost(policy.maxDelay)
        }
    }

    /** Collects the event stream from the stored cursor until it ends, calling [onEvent] per event. */
    private suspend inline fun collectOnce(crossinline onEvent: () -> Unit = {}) {
        // The cursor is read again on every attempt, so a reconnect resumes after the last stored
        // event instead of replaying the whole stream.
        client.events(lastEventId = store.cursor())
            .onEach { onEvent() }
            .collect { event ->
                when (event) {
                    is StreamEvent.Delivered -> store.insertAndAdvanceCursor(event.notification)
                    is StreamEvent.Retracted -> store.retractAndAdvanceCursor(event.retraction)
                }
            }
    }
}
