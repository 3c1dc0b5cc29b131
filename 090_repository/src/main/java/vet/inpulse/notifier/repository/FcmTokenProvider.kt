package vet.inpulse.notifier.repository

/**
 * Optional provider for an FCM registration token.
 *
 * Implementations must be thread-safe. Return null when the token is unavailable.
 */
fun interface FcmTokenProvider {
    /**
     * May be called from any coroutine.
     */
    suspend fun getFcmToken(): String?
    suspend fun getLocale(): String? = null
}
