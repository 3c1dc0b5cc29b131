package vet.inpulse.app.telemedicineCenter.data

import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Запускает «обновление списка» с ретраями по расписанию backoff и отмечает
 * это состояние для UI.
 *
 * Контракт:
 * - [refresh] запускает работу в своей CoroutineScope и в зависимости от флага:
 *   - **user-initiated** — вызывает обновляющий блок; при failure сообщает
 *     через [onAttemptFailure] и запускает окно ретраев с countdown через
 *     [retryState]. Ретраи продолжаются, пока блок не завершится успешно
 *     или job не будет отменён; после исчерпания списка используется
 *     последняя задержка.
 *   - **background** — `block()` вызывается ровно один раз; при failure
 *     ошибка передаётся в [onSilentFailure], [retryState] не меняется.
 * - Повторный вызов [refresh] cancel'ит прошлый job.
 * - [retryState] — observable stream для UI с оставшимися до ретрая секундами.
 *
 * Backoff по умолчанию — 5/10/20 секунд; задаётся параметром конструктора.
 */
class ListRefreshRetrier(
    private val scope: CoroutineScope,
    private val backoffSeconds: List<Int> = listOf(5, 10, 20),
    private val onSilentFailure: (Throwable) -> Unit = {},
    private val onAttemptFailure: (attempt: Int, error: Throwable) -> Unit = { _, _ -> },
    private val onSuccess: (attempt: Int) -> Unit = {},
) {
    private val _retryState = MutableStateFlow<RetryState>(RetryState.Idle)
    val retryState: StateFlow<RetryState> = _retryState.asStateFlow()

    private var retryJob: Job? = null

    fun refresh(userInitiated: Boolean, block: suspend () -> Result<*>) {
        // Cancelling first means only the newest refresh can update retryState or call the
        // callbacks.
        retryJob?.cancel()
        _retryState.update { RetryState.Idle }
        retryJob = scope.launch {
            if (!userInitiated) {
                // A background refresh makes one attempt and leaves retryState untouched, so a
                // silent failure never shows a countdown to the user.
                block().onFailure(onSilentFailure)
                return@launch
            }

            var attempt = 0
            while (true) {
                // Checked once per attempt so a cancelled job does not start another block() call.
                if (!isActive) return@launch
                // Clears the countdown before each attempt, so while block() runs the UI sees
                // Idle, not RetryingIn(1).
                _retryState.update { RetryState.Idle }

                val result = block()
                if (result.isSuccess) {
                    onSuccess(attempt + 1)
                    _retryState.update { RetryState.Idle }
                    return@launch
                }

                // Attempts are reported 1-based; a failed Result always carries an exception.
                onAttemptFailure(attempt + 1, result.exceptionOrNull()!!)

                // With the default 5/10/20, the fourth and later waits stay at 20 seconds.
                val waitSeconds =
                    if (attempt < backoffSeconds.size) backoffSeconds[attempt]
                    else backoffSeconds.last()
                // Counts down to 1, never 0; the next attempt follows the last one-second delay.
                for (left in waitSeconds downTo 1) {
                    _retryState.update { RetryState.RetryingIn(left) }
                    delay(1.seconds)
                }
                attempt++
            }
        }
    }

    fun cancel() {
        // Clearing the reference means a later cancel() has no job left to cancel.
        retryJob?.cancel(); retryJob = null
        _retryState.update { RetryState.Idle }
    }
}
