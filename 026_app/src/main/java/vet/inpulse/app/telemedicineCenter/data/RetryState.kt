package vet.inpulse.app.telemedicineCenter.data

/**
 * Состояние ретрая, видимое UI'ю.
 *
 * `Idle` — никаких активных ретраев (либо не было ошибок, либо последний
 * рефреш завершился успешно, либо ретраи были отменены).
 *
 * `RetryingIn(secondsLeft)` — каждую секунду отсчёт уменьшается; по 0 —
 * следующая попытка ретрая (см. [ListRefreshRetrier]).
 */
sealed interface RetryState {
    data object Idle : RetryState

    /**
     * Runs from the current wait down to 1, one step per second.
     */
    data class RetryingIn(val secondsLeft: Int) : RetryState
}
