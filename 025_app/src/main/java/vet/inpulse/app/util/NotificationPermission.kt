package vet.inpulse.app.util

/**
 * Plattform-Schnittstelle für die Benachrichtigungs-Berechtigung.
 *
 * ### Verwendung
 * - [isGranted] — liest den aktuellen Berechtigungsstatus.
 * - [shouldShowRationale] — meldet, ob vor einer erneuten Anfrage eine Begründung
 *   gezeigt werden sollte.
 * - [requestPermission] — fordert die Berechtigung an und liefert das Ergebnis.
 */
interface NotificationPermission {
    /** Ist die Benachrichtigungs-Berechtigung aktuell erteilt? */
    fun isGranted(): Boolean

    /**
     * Sollte eine Begründung gezeigt werden, bevor die Berechtigung erneut angefragt
     * wird?
     */
    fun shouldShowRationale(): Boolean

    /**
     * Fordert die Berechtigung an und meldet, ob sie danach erteilt ist.
     *
     * @return `true`, wenn die Berechtigung nach der Anfrage erteilt ist; sonst `false`.
     */
    suspend fun requestPermission(): Boolean
}
