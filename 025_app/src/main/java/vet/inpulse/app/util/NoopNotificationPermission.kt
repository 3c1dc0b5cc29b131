package vet.inpulse.app.util

/**
 * Fallback-Implementation: meldet die Berechtigung stets als erteilt und
 * fordert nichts an.
 */
internal object NoopNotificationPermission : NotificationPermission {
    /**
     * Reporting granted makes callers skip both the rationale dialog and the request.
     */
    override fun isGranted(): Boolean = true
    override fun shouldShowRationale(): Boolean = false
    override suspend fun requestPermission(): Boolean = true
}
